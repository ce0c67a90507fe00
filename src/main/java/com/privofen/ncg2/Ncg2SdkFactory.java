/*
 * Hands out one shared agent, obtained from NcgAgentImpl.getInstance() when the class loads.
 */
package com.privofen.ncg2;

public class Ncg2SdkFactory {

	private static Ncg2Agent mNcgAgent = NcgAgentImpl.getInstance();

	public static Ncg2Agent getNcgAgentInstance() {
		return mNcgAgent;
	}
}
