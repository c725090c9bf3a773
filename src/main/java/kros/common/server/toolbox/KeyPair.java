/*
 * A serializable value key made of two longs, used as a map key such as in DBCore's device pairs.
 * Two keys are equal exactly when both numbers match.
 */
package kros.common.server.toolbox;

import java.io.Serializable;

import kros.common.interfaces.IParameter;

public class KeyPair implements Serializable {

	private long id6;
	private long sn6;
	
	
	public KeyPair(long ID, long SN) {
		id6 = ID;
		sn6 = SN;
	}
	
	public KeyPair(IParameter ID, IParameter SN) {
		// The casts throw ClassCastException when a parameter holds a non-Long, and
		// NullPointerException on unboxing when it holds null.
		id6 = (Long) ID.get();
		sn6 = (Long) SN.get();
	}


	public long getId6() {
		return id6;
	}
	

	/**
	 * Changing either field while the key sits in a hash map changes its hash, and the entry can
	 * then no longer be found.
	 */
	public void setId6(long value) {
		id6 = value;
	}


	public long getSn6() {
		return sn6;
	}


	public void setSn6(long value) {
		sn6 = value;
	}
	

	@Override
	public boolean equals(Object o) {
		return (o != null && o instanceof KeyPair 
					&& ((KeyPair) o).id6 == id6 
					&& ((KeyPair) o).sn6 == sn6);
	}


	@Override
	public int hashCode() {
		int hash = 7;
		// Folds each 64-bit value into 32 bits by XOR of its high and low halves, the same way
		// Long.hashCode does.
		hash = 71 * hash + (int) (this.id6 ^ (this.id6 >>> 32));
		hash = 71 * hash + (int) (this.sn6 ^ (this.sn6 >>> 32));
		return hash;
	}
}
