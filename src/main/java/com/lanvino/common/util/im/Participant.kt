/*
 * A chat participant by remote address, which may be null.
 */
package com.lanvino.common.util.im

class Participant(val remoteAddress: String?)
