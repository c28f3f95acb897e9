package com.belrolia.bstats.model;

/**
 * An app the user trusts: the analyzers never report it.
 */
public class TrustApp {
	public int uid;
	public String name;

	public static TrustApp from(BatterySipperParcel sipper) {
		TrustApp app = new TrustApp();
		app.uid = sipper.uid;
		app.name = sipper.name;
		return app;
	}
}
