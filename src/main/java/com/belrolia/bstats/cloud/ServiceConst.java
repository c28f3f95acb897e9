package com.belrolia.bstats.cloud;

/**
 * Shared by the classes that talk to the cloud server.
 */
public interface ServiceConst {
    /** Where reports go unless the cloud_url setting names another address. */
    String API_URL = "https://api.example/api";
}
