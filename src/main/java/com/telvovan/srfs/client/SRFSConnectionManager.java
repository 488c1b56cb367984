/*
 * Declares no members and has a private constructor, so no other class can instantiate it.
 */
package com.telvovan.srfs.client;

public class SRFSConnectionManager {

	private SRFSConnectionManager() {
	}

}
