package com.g1.dcg.server.security.web.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.header.HeaderWriter;

/**
 * Writes headers that keep an answer out of caches, replacing cache headers set earlier, except on
 * answers that IconCacheFilter marks as cacheable.
 */
public class OverwritingCacheControlHeadersWriter implements HeaderWriter {

	@Override
	public void writeHeaders(HttpServletRequest request, HttpServletResponse response) {
		if (request.getAttribute(IconCacheFilter.CACHEABLE_ATTRIBUTE) == null) {
			response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "0");
		}
	}
}
