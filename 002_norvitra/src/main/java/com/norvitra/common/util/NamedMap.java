package com.norvitra.common.util;

/**
 * A map that maps keys to values. To look
 * up a value from the map: <br>
 * <pre>
 *   String key = "key";
 *   NamedMap map = new NamedMap();
 *   map.put(key, "bla blub blob");
 *   String value = (String)map.get(key);
 * </pre>
 * <p> A named map is a map that maps object naming and object.
 * The object must has its naming method, e.g. <code>
 * getName()</code> or <code>toString()</code>.<p>
 * <p>NamedMap constructor can set up a mapping from
 * an array of object, if the object has <code>toString()
 * </code> method. e.g. <code>
 * new NamedMap(Props.SEVERITIES);</code>
 * </p>
 * @see IgnoreCaseNamedMap
 * 
 * @see ConstantMap
 */
public class NamedMap extends ConstantMap {
		
		/**
		 * Constructor
		 * Create a mapped from array of objects. i.e. A Strings
		 * array. Each item will be mapped to its toString()
		 * @param objArray array of objects
		 */
		public NamedMap(Object[] objArray) {
			// Keys are always stored as Strings, because put and get pass every key through
			// String.valueOf; null becomes "null". containsKey does no conversion, so
			// containsKey(1) is false after put(1, v).
			super();
			for (int i = 0; i < objArray.length; i++) {
				// A null element throws NullPointerException. Elements with equal toString()
				// values leave only the last one.
				put(objArray[i].toString(), objArray[i]);
			}
		}
		
		/**
		 * Constructor
		 */
		public NamedMap(){
			super();
		}

		/**
		 * Get the value from named mapped
		 * @param key key 
		 * @return value
		 */
		public Object get(Object key) {
			//despite of the key obj, must transfer it to string
			//becuase the key obj when putting is string
			return super.get(String.valueOf(key));
		}
		
		/**
		 * Put an item into the named map
		 * @param key key name
		 * @param value value object
		 */
		public Object put(Object key, 
				Object value) {
			//despite of the key obj, must transfer it to string
			//becuase the key obj when putting is string
			return super.put(
					String.valueOf(key), 
					value);
		}
}
