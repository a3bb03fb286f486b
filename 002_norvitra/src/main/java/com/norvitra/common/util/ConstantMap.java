package com.norvitra.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Constant Map implemented as HashMap but no put and remove access
 * allowed after closing. <br>
 * Null values and keys are allowed. <br>
 * Default value handling is also provided. 
 * Calling setDefault(Object val) will register a default value which will
 * be returned by the get(Object key) if there is no value
 * registered with the key.
 * Getting the null key is allowed. If a key is not in the
 * map and a value is set as default value, get() will
 * return the value. If no value is set then null is returned.
 * To create a ConstantMap:<br>
 * <pre>
 *   ConstantMap map = new ConstantMap() {{
 *                                           put(key,value);
 *                                           setDefault(value);
 *                                           close();
 *                                        }
 *   };
 * </pre>
 */
public class ConstantMap extends HashMap {

    /**
     * Associates the specified value with the specified
     * key in this map (optional operation).
     * <p>This method should be called before the
     * {@link #close} method.</p> 
     * 
     * @param key key with which the specified value is 
     *        to be associated.
     * @param value value to be associated with the 
     * specified key.
     * @return the previous value associated with 
     *         specified key, or null
     *         if there was no mapping for key. (A null return can also indicate that the 
     *         map previously associated null with the specified key, if the implementation 
     *         supports null values.)
     * @exception UnsupportedOperationException if this method has been called after the map
     *            has been closed.
     */
	public Object put(Object key, Object value) {
		// Once close has run, only get-style access remains through put, putAll and remove.
		if (closed) {
			throw new UnsupportedOperationException("Can't put value into closed constant map");
		} else {
			return super.put(key, value);
		}
	}

	/**
	 * Copies all mappings of the given map into this map.
	 * @exception UnsupportedOperationException if the map is closed
	 *            and there are mappings to add.
	 */
	public void putAll(Map map) {
		// An empty map is still accepted after close, because it adds nothing.
		if (closed && !map.isEmpty()) {
			throw new UnsupportedOperationException("Can't put value into closed constant map");
		}
		super.putAll(map);
	}

    /**
     * Returns the value to which this map maps the
     * specified key.  Returns null if the map contains no 
     * mapping for this key. A return value of null does not 
     * necessarily indicate that the map contains no mapping
     * for the key; it's also possible that the map explicitly
     * maps the key to null. The containsKey operation 
     * may be used to distinguish these two cases.
     * 
     * <p>This method does not throw an exception. If the 
     * constant map does not contain the value to the key but
     * it has a default value, the default value is returned. Otherwise
     * get() returns null.</p>
     *
     * @param key key whose associated value is to be returned.
     * @return the value to which this map maps the specified key, 
     * 	       or the default value if the map contains no mapping 
     *         for this key.
     */
	public Object get(Object key) {
		// containsKey is checked first, so a key explicitly mapped to null returns null, not the
		// default. The null key works like any other key.
		if (!containsKey(key)) {
			return defaultValue;
		} else {
			return super.get(key);
		}
	}

    /**
     * Removes the mapping for this key from this map if present. 
     * A closed constant map throws UnsupportedOperationException.
     *
     * @param key key whose mapping is to be removed from the map.
     * @return previous value associated with specified key, or null
     *	       if there was no mapping for key. (A null return 
     *         can also indicate that the map previously associated null 
     *         with the specified key if the implementation supports 
     *         null values.)
     * @exception UnsupportedOperationException - if the constant map is closed
     */
	public Object remove(Object key) {
		if (closed) {
			throw new UnsupportedOperationException();
		} else {
			return super.remove(key);
		}
	}

    /**
     * close map.
     */
	public void close() {
		// Nothing sets closed back to false, so a closed map stays closed.
		closed = true;
	}

	/**
	 * Field initializers run in ConstantMap's constructor. Subclass constructors and initializer
	 * blocks therefore see closed as false and can put.
	 */
	private boolean closed = false;
	private Object defaultValue = null;

	/**
	 * Set ConstantMap default value.
	 * <p>Calling setDefault(Object val) will register a default value which will
	 * be returned by the get(Object key) if there is no value
	 * registered with the key.</p>
	 *  
	 * @param defaultValue the default value when there is no value 
	 *        registered to a key
	 */
    public void setDefault(Object defaultValue) {
    	// Not guarded by closed, so the default can be changed even after close.
    	this.defaultValue = defaultValue;	
    }
    
    /**
     * Get ConstantMap default value.
     * 
     * @return defaultValue the default value
     */
    public Object getDefault() {
    	return defaultValue;
    }
}
