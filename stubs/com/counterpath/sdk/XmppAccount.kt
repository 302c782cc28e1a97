// Stand-in for the XMPP SDK (not to be had here): an account of this process, made for its user@domain.
package com.counterpath.sdk

class XmppAccount(val userAtDomain: String)
