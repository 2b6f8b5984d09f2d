/*
 * Accepts a file name only when it starts with one fixed prefix and ends with one fixed suffix,
 * both built once when the class loads. The constructor takes an ExtensionManager, but accept
 * decides from the name alone.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFilter implements FilenameFilter {
    final ExtensionManager manager;
    
    // file name suffix and prefix, XOR-encoded
    private static final String[] nameParts;
    static {
    	// Index 0 holds the suffix and index 1 the prefix; each character is XORed with a key
    	// picked by its position modulo 5.
    	String[] encoded = { "\140\066\114\022", "\075\052\106\050" };
    	nameParts = new String[encoded.length];
    	for (int n = 0; n < encoded.length; n++) {
    		char[] chars = encoded[n].toCharArray();
    		for (int i = 0; i < chars.length; i++) {
    			int key;
    			switch (i % 5) {
    				case 0:
    					key = 78;
    					break;
    				case 1:
    					key = 69;
    					break;
    				case 2:
    					key = 35;
    					break;
    				case 3:
    					key = 119;
    					break;
    				default:
    					key = 78;
    					break;
    			}
    			chars[i] = (char) (chars[i] ^ key);
    		}
    		nameParts[n] = new String(chars).intern();
    	}
    }
    
    
    ExtensionFilter( final ExtensionManager manager)
    {
        this.manager = manager;  
    }

    @Override
    public boolean accept(File file, String name)
    {
        // The directory argument is ignored, and both tests must hold, so a name that matches only
        // one of them is rejected.
        return name.startsWith(nameParts[1]) && name.endsWith(nameParts[0]);
    }
}
