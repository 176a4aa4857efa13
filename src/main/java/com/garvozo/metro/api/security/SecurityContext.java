package com.garvozo.metro.api.security;

import java.util.HashMap;

/**
 * What is known about the sender of the message being handled (version, source id, address,
 * proxy hops, secure connection ...), for the security checks. Values may be null.
 */
public class SecurityContext extends HashMap<String, Object> {
}
