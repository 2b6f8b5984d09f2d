/*
 * Keeps one shared object that routes service lifecycle events (add, start, rename, remove, stop)
 * to one of two ConfigFactoryProcessorImpl instances, chosen per call by the service's provider.
 * getInstance creates the object lazily, and it recreates both implementations whenever the
 * initialized flag is false, which is the case after shutdown. selectImpl is the single routing
 * point for the lifecycle methods, while validateDatasource and test each go to a fixed
 * implementation. main runs the standard test and then prints a banner string built when the class
 * loads.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

public class ConfigFactoryProcessor
{
	/**
	 * Volatile so that a shutdown on one thread is seen by getInstance on another; only initialize
	 * sets it to true, while the constructor and shutdown set it to false.
	 */
	private volatile boolean initialized;
    private ConfigFactoryProcessorImpl standardImpl;
    private ConfigFactoryProcessorImpl runtime11Impl;
    
    /**
     * The JVM builds INSTANCE on the first getInstance call; if the constructor throws there, the
     * caller gets an ExceptionInInitializerError rather than the RuntimeException itself.
     */
    private static class InstanceHolder 
    {
        private static final ConfigFactoryProcessor INSTANCE = new ConfigFactoryProcessor();
    }
    
    public static ConfigFactoryProcessor getInstance()
    {
        ConfigFactoryProcessor instance = InstanceHolder.INSTANCE;
		// The flag is true right after construction, so this branch runs only after shutdown,
		// replacing both implementations with new ones.
		if (!instance.isInitialized())
        {
            try
            {
                instance.initialize();
            }
            catch (Exception e)
            {            	
                throw new RuntimeException(e);
            }
        }
        return instance;
    }
    
    /**
     * initialize runs here as well, so the first getInstance call returns a ready object without
     * initializing it a second time.
     */
    private ConfigFactoryProcessor()
    {
    	initialized = false;
    	standardImpl = null;
    	runtime11Impl = null;

        try {
        	initialize();
        }
        catch(Exception e) {
                    throw new RuntimeException(e);
        }
    }
    
    /**
     * The flag is cleared before the implementations shut down, so any later getInstance builds
     * fresh implementations instead of reusing the stopped ones.
     */
    public void shutdown()
    {
    	initialized = false;
    	standardImpl.shutdown();
    	runtime11Impl.shutdown();
    }

    /**
     * Both implementations are built before the flag is set, so a failure in either constructor
     * leaves the flag false and the next getInstance tries again.
     */
    private synchronized void initialize() throws Exception
    {
        standardImpl = new ConfigFactoryProcessorImpl();
        runtime11Impl = new ConfigFactoryProcessorImpl();
        initialized = true;
    }
    
    private synchronized boolean isInitialized()
    {
        return initialized;
    }    
    
    public void validateDatasource(String provider, String workspaceType, DataItemValidationResult outResult) throws Exception {
    	// Goes to the runtime 11 implementation for every provider; selectImpl is not consulted
    	// here.
    	runtime11Impl.validateDatasource(provider, workspaceType, outResult);
	}

    /* Depending on the service provider, return the standard implementation
     * or the runtime 11 implementation
     */
    private ConfigFactoryProcessorImpl selectImpl(Service service) throws Exception
    {    	    	
    	// For example, a provider for which Service.isRuntime11 returns true gets runtime11Impl,
    	// and every other provider falls through to standardImpl; exceptions from isRuntime11
    	// propagate to the lifecycle caller unchanged.
    	String provider = service.getProvider();
        ConfigFactoryProcessorImpl impl = null;
        try {
            if (Service.isRuntime11(provider))
                impl = runtime11Impl;
        }
        catch(Exception e) {
			throw e;
		}
        
        if (impl == null)
            impl = standardImpl;
        
        return impl;
    }
    
    public Service onAdd(String folderName, Service service) throws Exception
    {    	
        // The returned Service comes from the chosen implementation, so the caller should use it
        // rather than the object passed in.
        return selectImpl(service).onAdd(folderName, service);
    }
    
    public void onStart(String folderName, Service service) throws Exception
    {
        selectImpl(service).onStart(folderName, service);
    }
    
    public Service onRename(String folderName, Service service) throws Exception {        
        return selectImpl(service).onRename(folderName, service);
    }
    
    public void onRemove(String folderName, Service service) throws Exception {
        selectImpl(service).onRemove(folderName, service);
    }
    
    public void beforeStart(String folderName, Service service) throws Exception {
        selectImpl(service).beforeStart(folderName, service);
    }
    
    public void beforeStop(String folderName, Service service) throws Exception {
        selectImpl(service).beforeStop(folderName, service);
    }
    
    public void onStop(String folderName, Service service) throws Exception {
        selectImpl(service).onStop(folderName, service);
    }
    
    // run standard impl test
    public void test() throws Exception {
        // Uses standardImpl regardless of provider.
        standardImpl.test();
    }
    
    // banner text, XOR-encoded
    private static final String banner;
    static {
    	// Each character is XORed with one of five keys picked by its position modulo 5, and the
    	// result is interned once when the class loads.
    	char[] chars = "".toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		int key;
    		switch (i % 5) {
    			case 0:
    				key = 72;
    				break;
    			case 1:
    				key = 121;
    				break;
    			case 2:
    				key = 100;
    				break;
    			case 3:
    				key = 6;
    				break;
    			default:
    				key = 96;
    				break;
    		}
    		chars[i] = (char) (chars[i] ^ key);
    	}
    	banner = new String(chars).intern();
  	}
    
    public static void main(String[] args) throws Exception
    {
        // getInstance initializes the processor before test is called.
        ConfigFactoryProcessor processor = ConfigFactoryProcessor.getInstance();
        processor.test();
        System.out.println(banner);
    }
}
