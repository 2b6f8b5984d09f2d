/*
 * Acts as an in-process server context: it creates services, config factories and utility objects,
 * records each one in a concurrent registry, and shuts all of them down once the last capacity
 * reservation is released. Call init at most once to set the reservation limit, which defaults to
 * 1. After that, callers pair reserveCapacity with release or terminate. The enabled flag blocks
 * the three create methods and reserveCapacity, but it does not block release. The context ID can
 * be assigned only once.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalServerContext implements ServerContext {
   /**
    * Set to true by the first init call, so any later init call throws AGSCapacityException.
    */
   private volatile Boolean initialized = Boolean.valueOf(false);
   /**
    * Upper bound on outstanding reservations in reserveCapacity; it stays 1 unless init receives a
    * positive value.
    */
   private volatile Integer capacity = Integer.valueOf(1);
   private volatile Integer count = Integer.valueOf(0);
   /**
    * The empty string marks the ID as unassigned, and setContextID replaces it only while it is
    * still empty.
    */
   private volatile String contextID = "";
   /**
    * Registry of every object this context created; shutdownObjects walks it and removeObject
    * drops entries by key.
    */
   private Map<String, Object> objects = new ConcurrentHashMap();
   /**
    * Number of outstanding reservations; release shuts everything down when this reaches zero.
    */
   private AtomicInteger reservedCount = new AtomicInteger(0);
   private EsriProductCode productCode;
   private volatile boolean enabled;
   /**
    * Interface name reported in the error raised when a loaded class is not a UtilityObject; the
    * static initializer assigns it.
    */
   private static final String interfaceName;


   /**
    * A new context reports the SERVER product code and starts enabled.
    */
   public LocalServerContext() {
      this.productCode = EsriProductCode.SERVER;
      this.enabled = true;
   }

   public void init(int objectCapacity) throws AGSException, RemoteException {
      synchronized(this.initialized) {
         boolean isInit = this.initialized.booleanValue();

         if(isInit) {
            throw new AGSCapacityException(ServiceLibLogCode.SOC_IS_INITIALIZED.message());
         } else {
            this.initialized = Boolean.valueOf(true);
            // A zero or negative argument keeps the default, so init(0) still leaves a capacity of
            // 1.
            if(objectCapacity > 0) {
               this.capacity = Integer.valueOf(objectCapacity);
            }

         }
      }
   }

   public void enable(boolean bEnabled) throws AGSException, RemoteException {
      this.enabled = bEnabled;
   }

   public boolean isEnabled() throws AGSException, RemoteException {
      return this.enabled;
   }

   /**
    * The stored code is copied into each service and config factory created afterwards, and null
    * is rejected.
    */
   public void setProductCode(EsriProductCode esriProductCode) throws AGSException, RemoteException {
      Args.checkForNull(new Object[]{esriProductCode});
      this.productCode = esriProductCode;
   }

   public String getContextID() throws AGSException, RemoteException {
      return this.contextID;
   }

   public void setContextID(String id) throws AGSException, RemoteException {
      synchronized(this.contextID) {
         boolean notSet = this.contextID.equals("");

         if(!notSet) {
            throw new AGSCapacityException(ServiceLibLogCode.SOC_NAME_ALREADY_SET.message());
         } else {
            this.contextID = id;
         }
      }
   }

   public Service createService(ServiceConfigProperties config, List<ServerDirectory> servDirs, Map<String, String> envProperties, ServiceCallback svcCallback) throws AGSCapacityException, AGSException, RemoteException {
      if(!this.enabled) {
         throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
      } else {
         // The product code is set before init so initialization sees it, and the service is
         // registered only after init returns, so a failing init leaves nothing in the registry.
         LocalServiceImpl svc = new LocalServiceImpl();
         svc.setProductCode(this.productCode);
         svc.init(config, servDirs, envProperties, svcCallback);
         svc.setParentContext(this);
         this.objects.put(svc.getID(), svc);
         return svc;
      }
   }

   public ConfigFactory createConfigFactory(String catFolder, String svcName, String svcType, String cfCLSID, List<ServerDirectory> servDirs, Map<String, String> envProperties) throws RemoteException, AGSCapacityException, AGSException {
      if(!this.enabled) {
         throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
      } else {
         LocalConfigFactory factory = new LocalConfigFactory();
         factory.setProductCode(this.productCode);
         factory.init(catFolder, svcName, svcType, cfCLSID, servDirs, envProperties);
         synchronized(this.objects) {
            // Factories are keyed by the string form of hashCode rather than by an ID, and the put
            // is made under the same lock that shutdownObjects holds.
            this.objects.put(String.valueOf(factory.hashCode()), factory);
         }

         return factory;
      }
   }

   public UtilityObject createUtilityObject(String className, Map<String, String> params) throws RemoteException, AGSCapacityException, AGSException {
      boolean en = this.enabled;

      if(!en) {
         throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
      } else {
         Object obj;
         try {
            // The class is loaded by name and built through its no-argument constructor; any
            // failure, such as an unknown class or a missing constructor, is wrapped in
            // AGSException.
            obj = Class.forName(className).newInstance();
         } catch (Exception ex) {
            throw new AGSException(ex);
         }

         // The type is checked only after the instance exists, and a non-UtilityObject is rejected
         // before init or registration.
         en = obj instanceof UtilityObject;

         if(!en) {
            throw new AGSCapacityException(ServiceLibLogCode.INTERFACE_NOT_IMPL.params(interfaceName).message());
         } else {
            ((UtilityObject)obj).init(params);
            this.objects.put(((UtilityObject)obj).getID(), obj);
            return (UtilityObject)obj;
         }
      }
   }

   /**
    * Synchronized so that the limit check and the increment happen as one step. For example, with
    * capacity 2 the first two calls return true and a third returns false until a release.
    */
   public synchronized boolean reserveCapacity() throws AGSException, RemoteException {
      if(this.isEnabled() && this.reservedCount.intValue() != this.capacity.intValue()) {
         this.reservedCount.incrementAndGet();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Each call drops one reservation. For example, after two reservations the first release leaves
    * 1 and the second reaches 0, which shuts down all registered objects. Exceptions from the
    * shutdown are swallowed, so release still returns normally, and the objects stay in the
    * registry.
    */
   public void release() throws AGSException, RemoteException {
      int wasZero = 0;

      try {
         if(this.reservedCount.decrementAndGet() <= 0) {
            wasZero = 1;
         }

         if(wasZero != 0) {
            try {
               this.shutdownObjects();
            } catch (Exception ignored) {
               ;
            }
         }

      } catch (Exception ex) {
         throw new AGSException(ex);
      }
   }

   /**
    * Counts as exactly one release, so it triggers shutdown only when it drops the last
    * reservation.
    */
   public void terminate() throws AGSException, RemoteException {
      this.release();
   }

   public void removeObject(String uuid) throws RemoteException {
      this.objects.remove(uuid);
   }

   public String getPID() throws RemoteException {
      return ProcessUtil.getProcessID();
   }

   /**
    * Holds the registry lock while calling shutdown on each object, testing Service first, then
    * UtilityObject, then ConfigFactory. With singlePass false, each object is shut down once
    * through the first interface it matches.
    */
   private void shutdownObjects() throws Exception {
      boolean singlePass = ConfigFactoryImpl.singlePass;
      synchronized(this.objects) {
         for(Object o : this.objects.values()) {
            if(o instanceof Service) {
               ((Service)o).shutdown();
               if(!singlePass) {
                  continue;
               }
            }

            if(o instanceof UtilityObject) {
               ((UtilityObject)o).shutdown();
               if(!singlePass) {
                  continue;
               }
            }

            if(o instanceof ConfigFactory) {
               ((ConfigFactory)o).shutdown();
               if(!singlePass) {
                  continue;
               }
            }

            if(singlePass) {
               break;
            }
         }

         return;
      }
   }

   static {
      // Decodes the XOR-masked constant.
      char[] chars = "".toCharArray();
      // Each character is XORed with a mask chosen by its position modulo 5, and the resulting
      // string is interned.
      for(int idx = 0; idx < chars.length; ++idx) {
         int mask;
         switch(idx % 5) {
         case 0:
            mask = 8;
            break;
         case 1:
            mask = 2;
            break;
         case 2:
            mask = 104;
            break;
         case 3:
            mask = 16;
            break;
         default:
            mask = 56;
         }
         chars[idx] = (char)(chars[idx] ^ mask);
      }
      interfaceName = (new String(chars)).intern();
   }
}
