package com.g1.dcg.server.security.web.session;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

/**
 * One value of a session in the host's entity cache, keyed by its name and held in marshalled
 * form.
 */
@NodeEntity(name = "HttpSessionAttribute")
public class SessionAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String name;

	@Property
	private byte[] data;

	public SessionAttribute(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
