package com.norvitra.common.util;

/**
 * A map that maps keys to values. Keys are
 * case insensitive. To look up a value from the map: <br>
 * <pre>
 *   String key = "ignore case!";
 *   NamedMap map = new IgnoreCaseNamedMap();
 *   map.put(key, "bla blub blob");
 *   String value = (String)map.get(key.toUpperCase());
 * </pre>
 */
public class IgnoreCaseNamedMap extends NamedMap {
		
		/**
		 * Constructor
		 * Create a mapped from array of objects. i.e. A Strings
		 * array. Each item will be mapped to its toString()
		 */
		public IgnoreCaseNamedMap(Object []strArray){
			// NamedMap's constructor calls put, which dispatches to this class's put. Array items
			// are therefore stored under their upper-cased toString().
			super(strArray);
		}
		
		/**
		 * Constructor
		 */
		public IgnoreCaseNamedMap(){
			super();
		}

		/**
		 * Get the value from named mapped
		 * @param name key name
		 * @return value
		 */
		public Object get(Object name){
			// A null key becomes "null" and then "NULL". toUpperCase uses the default locale, and
			// put converts keys the same way.
			return super.get(String.valueOf(name).toUpperCase());
		}
		
		/**
		 * Put an item into the named map
		 * @param key key name
		 * @param value value object
		 */
		public Object put(Object key, 
				Object value){
			return super.put(
					String.valueOf(key).toUpperCase(), 
					value);
		}
	}
