package com.g1.dcg.server.security;

import java.util.Collection;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;

/**
 * Turns role names into Spring Security authorities.
 */
public interface AuthoritiesFactory {

	Collection<? extends GrantedAuthority> create(Set<String> roles);
}
