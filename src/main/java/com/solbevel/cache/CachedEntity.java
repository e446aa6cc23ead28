package com.solbevel.cache;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable so it can be returned over RMI. T is bounded by Serializable so the wrapped value
 * can travel with it. The Date passed in is stored as given, so it shares state with the caller.
 */
public class CachedEntity<T extends Serializable> implements Serializable {

	/**
	 * Constructor de la entidad indicando el objeto, la fecha de creación del objeto 
	 * y el timeout de la entidad.
	 * 
	 * @param cachedObject Objeto a guardar en la caché.
	 * @param cachedDate Fecha de creación del objeto.
	 * @param timeOut Tiempo que permanece en la caché el objeto.
	 */
	public CachedEntity(T cachedObject, Date cachedDate, long timeOut) {
		super();
		this.cachedObject = cachedObject;
		this.cachedDate = cachedDate;
		this.timeOut = timeOut;
	}
	/**
	 * Valor a devolver desde la caché.
	 */
	T cachedObject;
	/**
	 * Fecha de creación del objeto en la caché.
	 */
	Date cachedDate;
	/**
	 * Timeout que indica el tiempo de vida de la entrada en la caché.
	 */
	long timeOut;
	private static final long serialVersionUID = -4508394291481275101L;
	public T getCachedObject() {
		return cachedObject;
	}
	public void setCachedObject(T cachedObject) {
		this.cachedObject = cachedObject;
	}
	public Date getCachedDate() {
		return cachedDate;
	}
	public void setCachedDate(Date cachedDate) {
		this.cachedDate = cachedDate;
	}
	public long getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}
	@Override
	public String toString() {
		return this.getClass().getName()
				+ "[" 
				+ cachedDate 
				+ "("
				+ timeOut
				+ "): "
				+ cachedObject
				+ "]"; 
	}
}
