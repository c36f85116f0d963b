/*
 * Declares an interface with no members, so implementing it adds no obligations.
 */
package com.ralvelor.nfclib.keystore.hardware;

public interface ISamAV2
{

}
