/*
 * Stand-in for the vendor's reply to a key check (the licence server is not available). The
 * stand-in client never sends one, and the project reads none of its members.
 */
package com.wellarel.api.license.activation.xml;

public class CheckKeyResponse {
}
