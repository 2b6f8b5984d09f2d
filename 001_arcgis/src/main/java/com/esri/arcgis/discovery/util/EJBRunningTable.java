/*
 * Keeps a directory of per-instance entry files for one service under a runtime directory, so a
 * service can list, count and recycle its running instances. The constructor builds the table and
 * recycling paths from the folder, service and type names. createTable should run first, because
 * acquireLock returns no lock when the table directory is missing, and the locked operations then
 * go ahead without one. Entries are written by registerInstance, read by getContextIDs, swapped
 * for marker files by beginRecycling, moved by startInstanceRecycling and removed by
 * unregisterInstance or finishInstanceRecycling, while a static flag shared across the JVM records
 * whether services have started.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

public class EJBRunningTable {

  /**
   * Passed as the wait limit to globalExclusiveLock by unregisterInstance, beginRecycling,
   * startInstanceRecycling and finishInstanceRecycling.
   */
  private static final long lockTimeoutMillis = 60000; // 60 seconds
  
  /*
    * Each service instance registers a file under the table path of its service.
    * This allows checking for other running instances of the same service and
    * moving their entries into the recycling folder beneath the table path.
    */

  private static final String rootFolderName = decode("");
  private static final String tableNamePrefix = decode("");
  private static final String tableNameSuffix = decode("");
  /**
   * Static, so one value is shared by every table in the JVM; clean resets it to false.
   */
  private static boolean servicesStarted = false;
  
  protected String tablePath = null;
  protected String recyclingPath = null;
  protected String fqsn = null; 
  private String runtimeDir = null;

  /**
   * Used by position: 7 is the table root under runtimeDir, 6 the recycling subfolder, 5 the lock
   * file name, 1 the subtree clean deletes, 0 the name prefix getContextIDs skips, and 2, 3, 4 and
   * 8 are suffixes appended to a serviceID entry name.
   */
  private static final String[] pathParts = new String[] {
    decode("\167"),
    decode("\053\075\006\135\014\067\057\034\122\007\065\055"),
    decode("\167\072\015\120\034\072\044\015"),
    decode("\167\072\015\120\034\072\044\015"),
    decode("\167\072\015\120\034\072\044\015"),
    decode(""),
    decode("\167\072\015\120\034\072\044\001\135\002"),
    decode("\053\075\006\135\014\067\057\034\122\007\065\055"),
    decode("\167\072\015\120\034\072\044\015")
    };

  // Strings are stored XOR-masked and unmasked when the class loads.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // The mask cycles with period five over the character index, and XOR with the same mask
      // reverses itself.
      switch (i % 5) {
        case 0:
          mask = 89;
          break;
        case 1:
          mask = 72;
          break;
        case 2:
          mask = 104;
          break;
        case 3:
          mask = 51;
          break;
        default:
          mask = 101;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public EJBRunningTable(String folderName, String serviceName, String serviceTypeName, String runtimeDir) throws Exception 
  {
    this.fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceTypeName);
    this.runtimeDir = runtimeDir;
    // With runtimeDir "/rt", folder "maps", service "S" and type "T", this builds
    // /rt/<pathParts[7]>/maps/S.T/, ending in a separator so that entry names can be appended
    // directly.
    tablePath = runtimeDir
        + File.separator
        + pathParts[7]
        + File.separator;
        
    // A null or empty folder name leaves out the folder level entirely.
    if (!isBlankFolder(folderName)) { // has a valid folder name
      tablePath += folderName + File.separator;
    }
    
    tablePath += serviceName + "." + serviceTypeName + File.separator;
    recyclingPath = tablePath + pathParts[6] + File.separator;
 }
  
  /**
   * Each file not starting with the reserved prefix holds one context ID. The set collapses
   * duplicates, so the result can be shorter than getNumAttempts, and its order is unspecified. A
   * missing table directory gives an empty array, and a read failure propagates.
   */
  public String[] getContextIDs() throws Exception {
  		HashSet<String> ids = new HashSet<String>();
  		File f = new File(tablePath);
  		File[] files = f.listFiles();
  		if (files != null && files.length > 0)
  		{
  			for (final File file : files) 
  			{
  				// Skip entries whose name starts with the reserved prefix.
  				try {
  					if (!file.getName().startsWith(pathParts[0]))
  					{
  						ids.add(FileUtil.readFileAsString(file.getAbsolutePath()));
  					}
  				} catch (Exception e) {
  					throw e;
  				}
  			} // end for (final File file)
  		} // end if (files != null && files.length > 0)
  		
		return ids.toArray(new String[]{});
  	} // end getContextIDs()

  /**
   * Counts every entry in the table directory, including prefixed files, marker files, the lock
   * file and the recycling folder, and returns 0 when the directory does not exist.
   */
  public int getNumAttempts() {
    int count = 0;
  	File f = new File(tablePath);
  	File[] files = f.listFiles();
  	if (files != null)
  		count = files.length;
  	return count;
  } // end getNumAttempts()
  
  /**
   * Failures are swallowed, and the started flag is reset only if the delete did not throw.
   */
  public static void clean(String runtimeDir) {
    try {
      FileUtil.deleteDir(runtimeDir + File.separator + pathParts[1]);
      EJBRunningTable.setServicesStarted(false);
    } catch (Exception e) {
      // don't throw
    }
  } // end clean()
  
  public void createTable() throws Exception {
  		File dir = new File(tablePath);
  		try {
  			if (!dir.exists()) {
  				// mkdirs also creates any missing parent directories, and nothing happens when the
  				// table already exists.
  				dir.mkdirs();
  			}
  		} catch (Exception e) {
  			throw e;
  		}
  } // end createTable()
  
  public void deleteTable() {
    FileUtil.deleteDir(tablePath);
  } // end deleteTable()
  
  public void registerInstance(String contextID, String serviceID) {
    FSLock flock = null;
    try {
      // The entry file is named by serviceID and holds the contextID that getContextIDs later
      // reads. Any failure is swallowed, so the caller cannot tell whether registration happened.
      File f = new File(tablePath + serviceID);
      try {
        if (!f.exists())
          f.createNewFile();
      } catch (Exception e) {
        throw e;
      }
      FileUtil.writeStringToFile(f.getAbsolutePath(), contextID, true);
    } catch (Exception e) {
      // do nothing
    } finally {
      try {
        if (flock != null) {
          flock.release();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  } // end registerInstance()
  
  /**
   * Removes both the plain entry and its pathParts[4]-suffixed companion. Missing files are
   * ignored and errors are swallowed.
   */
  public void unregisterInstance(String serviceID) {
    FSLock flock = null;
    try {
      flock = this.acquireLock(lockTimeoutMillis);
      File f = new File(tablePath + serviceID);
      try {
        if (f.exists()) {
          f.delete();
        }
      } catch (Exception e) {
        throw e;
      }
      f = new File(tablePath + serviceID + pathParts[4]);
      try {
        if (f.exists()) {
          f.delete();
        }
      } catch (Exception e) {
        throw e;
      }
    } catch (Exception e) {
      // do nothing
    } finally {
      try {
        if (flock != null) {
          flock.release();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
  } // end unregisterInstance()
  
  // Returns the number of table entries marked for recycling, or 0 on failure.
  public int beginRecycling() {
    int markedCount = 0;
    FSLock flock = null;
    
    try {
      flock = this.acquireLock(lockTimeoutMillis);
      // Replace each matching table entry with an empty marker file.
      File folder = new File(tablePath);
      // Filter mode false keeps plain files that end in none of the three suffixes, so directories
      // and already-marked files are left alone.
      File[] files = folder.listFiles(new SuffixFilter(false));
      if (files != null && files.length > 0)
      {
        for (final File file : files) 
        {
          // The entry is deleted before its marker is created. If createNewFile throws, the catch
          // below reports 0 even when some entries were already replaced.
          File backupFile = new File(file.getPath() + pathParts[8]); 
          file.delete();
          backupFile.createNewFile();
        }
      } // end if (files != null && files.length > 0)
      // Counts every listed entry, even one whose delete returned false.
      markedCount = files != null ? files.length : 0;
    } catch (Exception e) {
      // do nothing
      markedCount = 0;
    } finally {
      try {
        if (flock != null) {
          flock.release();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
    
    return markedCount;
  } // end beginRecycling()
  
  /**
   * Returns true only when the pathParts[3]-suffixed entry exists, the recycling folder exists or
   * was created, and the rename succeeds.
   */
  public boolean startInstanceRecycling(String serviceID) {
    FSLock flock = null;
    
    boolean recycled = false;

    try {
      File fs = new File(tablePath
          + serviceID
          + pathParts[3]);
      // The lock is taken only when the entry exists, so a missing entry returns false without
      // locking.
      if (fs.exists()) {
        flock = this.acquireLock(lockTimeoutMillis);
        File recyclingDir = new File(recyclingPath);
        try {
        	if (!recyclingDir.exists())
        	{
                recycled = recyclingDir.mkdirs();
        	}
            // mkdirs returns false when the folder already exists, for example if another process
            // created it meanwhile, so existence is checked again before renaming.
            if (recycled || recyclingDir.exists()) {
        		recycled = fs.renameTo(new File(recyclingPath
                                          + serviceID 
                                          + pathParts[2]));
        	}
        } catch (Exception e) {
          throw e;
        }
      } // end if (fs.exists())
    } catch (Exception e) {
      // do nothing
      recycled = false;
    } finally {
      try {
        if (flock != null) {
          flock.release();
        }
      } catch (Exception e1) {
        throw e1;
      }
    }
    
    return recycled;
  } // end startInstanceRecycling()

  public void finishInstanceRecycling(String serviceID) {
    FSLock flock = null;
    try {
      flock = this.acquireLock(lockTimeoutMillis);
      // Deletes the whole recycling folder whatever the serviceID, which removes every instance
      // moved there.
      FileUtil.deleteDir(recyclingPath);
    } catch (Exception e) {
      // do nothing
    } finally {
      try {
        if (flock != null) 
          flock.release();
      } catch (Exception e1) {
        throw e1;
      }
    } 
  } // end finishInstanceRecycling()
  
  private boolean isBlankFolder(String folder) {
    boolean bBlankFolder = false;
    bBlankFolder = ( (folder == null)
                     ||  (folder.length() == 0)
                     || (folder.equalsIgnoreCase("")));
    return bBlankFolder;  
  } // end isBlankFolder()
  
  private FSLock acquireLock(long millis) throws Exception {
    String lockPath = tablePath + pathParts[5];
    try {
      // Returning null here means there is nothing to lock, and callers release only a non-null
      // lock.
      if (!new File(tablePath).exists())
        return null;
    } catch (Exception e) {
      throw e;
    }
    FSLock flock = FSLockManager.getInstance().globalExclusiveLock(lockPath, millis);
    try {
      if( flock == null ) {
          // A null lock from the manager becomes an exception carrying the FOLDER_IN_USE message
          // for this table path, which every caller swallows.
          throw new Exception(CommonLogCode.FOLDER_IN_USE.params(tablePath).message());
      }
    } catch (Exception e) {
      throw e;
    }
    return flock;
  } // end acquireLock()

  public static boolean areServicesStarted() {
    return servicesStarted;
  }

  public static void setServicesStarted(boolean servicesStarted) {
    EJBRunningTable.servicesStarted = servicesStarted;
  }

  /**
   * Used by beginRecycling to pick entries by file-name suffix.
   */
  private class SuffixFilter implements FileFilter {
    private static final String[] suffixes = new String[] { decode("\040\022\021\120\030\155\014\021"), decode("\040\014\033\120\012"), decode("\040\011\032\125\016") };
    boolean includeMatches = false;

    // Strings are stored XOR-masked and unmasked when the class loads.
    private static String decode(String masked) {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 14;
            break;
          case 1:
            mask = 96;
            break;
          case 2:
            mask = 116;
            break;
          case 3:
            mask = 51;
            break;
          default:
            mask = 97;
            break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
    }
    
    SuffixFilter(boolean includes) {
        includeMatches = includes;
    }
    
    @Override
    public boolean accept(File checkFile) {
      // Directories, such as the recycling folder, are never accepted.
      if (checkFile.isDirectory()) {
        return false;
      }

      // The absolute path is normalized with the LOWER mode before any suffix test.
      String path = StringUtil.normalize(checkFile.getAbsolutePath(),StringUtil.LOWER);
      // Paths ending in suffixes[1] or suffixes[2] are rejected whatever includeMatches is.
      if (path.endsWith(suffixes[2]) || path.endsWith(suffixes[1])) {
        return false;
      }
        
      boolean isSuffixMatch = path.endsWith(suffixes[0]);
      
      // true keeps only suffixes[0] matches, and false keeps all other remaining files.
      if (includeMatches)
        return isSuffixMatch;
      else
        return !isSuffixMatch;
    } // end accept()
  } // end inner class SuffixFilter

} // end class EJBRunningTable
