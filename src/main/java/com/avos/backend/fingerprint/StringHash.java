package com.avos.backend.fingerprint;

public abstract interface StringHash
{
	public abstract long eval(String text);
}
