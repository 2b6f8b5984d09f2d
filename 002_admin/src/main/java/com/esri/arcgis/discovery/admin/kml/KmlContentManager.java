/*
 * Builds KMZ packages from KML documents and tracks them as items in a shared ConfigStore. One
 * instance is reached through getInstance, and initialize must supply the store before any other
 * method, since every lookup reads it. createKmz zips the serialized KML into a file inside the
 * first configured KML server directory, records the item in the store and, when the store asks
 * for it, hands a backup to KmzBackupTask. Listing and lookup filter store packages by name, and
 * file paths go through resolveInKmlDirectory so an item name cannot point outside that directory.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Supports creation of a KMZ package
 */
public class KmlContentManager {
	/**
	 * Turned into plain strings once, at class load. The first and last entries share the same
	 * masked text, so they are equal, and both serve as the name marker for KMZ items.
	 */
	private static final String[] STRINGS= { decode("\120\040\127\170"), decode("\053\037\174\057\147"), decode("\032\044\131\054\064\023\047"), decode("\120\040\127\170") };
	ConfigStore store= null;
	/**
	 * KmzBackupTask logs through this field of its owner.
	 */
	Logger logger= LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	
	/**
	 * Reverses the XOR masking applied to the string literals.
	 */
	private static String decode(final String masked) {
		// Each char is XORed with a key picked by its position modulo 5, so the same masked input
		// always yields the same string, which is then interned.
		char[] chars= masked.toCharArray();
		int pos= 0;
		while(pos < chars.length) {
			int key;
			switch(pos % 5) {
				case 0:
					key= 126;
					break;
				case 1:
					key= 75;
					break;
				case 2:
					key= 58;
					break;
				case 3:
					key= 2;
					break;
				default:
					key= 95;
					break;
			}
			chars[pos]= (char)(chars[pos] ^ key);
			pos++;
		}
		return(new String(chars).intern());
	}
	
	/**
	 * Must be called before any other instance method, because until then store is null.
	 */
	public void initialize(final ConfigStore store) {
		this.store= store;

	}
	
	/**
	 * Get a list of KMZ items
	 * @return Item[]
	 * @throws AdminException
	 */
	public Item[] getKmzItems() throws AdminException {
		 Collection<Item> kmzItems= new ArrayList<Item>();
		 final Item [] allItems= store.getAllPkgs();
		 for(Item item : allItems ) {
			 try {
				 String itemName= item.getItemName().toLowerCase();
				 // The marker must appear in the lowercased name at an index above 0, so a name
				 // that only starts with it is skipped.
				 if(itemName.lastIndexOf(STRINGS[3]) > 0){
					 // Resolving the path also checks the store and the file on disk, so one
					 // missing file makes the whole listing fail with AdminException.
					 item.setPathOnServer(getItemDirectory(item));
					 kmzItems.add(item);
				 }
			 }catch(AdminException adExp) {
				 throw(adExp);
			 }
		 }
		 return(kmzItems.toArray(new Item[0]));
	}
	
	/**
	 * Get the KMZ item with the passed name
	 * @param kmzItemName
	 * @return Item, or null if none matches
	 * @throws AdminException
	 */
	public Item getKmzItem(String kmzItemName) throws AdminException {
		 Item kmzItem= null;
		 final Item [] allItems= store.getAllPkgs();
		 for(Item item : allItems ) {
			 String itemName= item.getItemName();
			 // Same marker test as getKmzItems, plus a case-insensitive name match. The first hit
			 // wins, and null is returned when nothing matches.
			 if(itemName.toLowerCase().lastIndexOf(STRINGS[0]) > 0 &&
					 itemName.equalsIgnoreCase(kmzItemName)) {
				  kmzItem= item;
				  break;
			 }
		 }
		 return(kmzItem);
	}
	
	/**
	 * Create KMZ from the KML document and add related information to store
	 * @param kmlDoc
	 * @param kmzItem
	 * @return ID assigned to the created kmz item
	 * @throws AdminException
	 */	
	public String createKmz(final Document kmlDoc, final Item kmzItem) throws AdminException, IOException {
		Args.checkForNull(new Object[]{kmlDoc});
		Args.checkForNull(new Object[]{kmzItem});
		FileOutputStream outputStream= null;
		try{
			// The ID is set on the caller's item before any step can fail, so the item keeps it
			// even when creation throws.
			String kmzItemID= UUID.randomUUID().toString() + ""; //$NON-NLS-1$
			kmzItem.setItemID(kmzItemID);
			
			final ServerDirectory kmlDir= getKmlDirectory();
			final String pathToKmz= resolveInKmlDirectory(kmlDir.getDirectoryPath(), kmzItem.getItemName());
				
			final String kmlContent= XMLUtil.xmlDocumentToString(kmlDoc);
			try {
				// The KMZ holds a single entry whose bytes are the serialized KML, encoded in the
				// charset named by the second string.
				ZipUtil.zip(pathToKmz, new String[]{STRINGS[2]}, new byte[][]{kmlContent.getBytes(STRINGS[1])});
				// The item is stored only after the zip is written, so a failed write leaves no
				// store record.
				store.putPkg(kmzItem);
				
				if(store.doBackupServerDirectories()) {
					// The backup runs after the store update and goes through CallableUtil.
					backupKmz(kmzItem.getItemName(), pathToKmz);
				}
			}catch(Exception exp) {
				throw(exp);
			}
			return(kmzItemID);
		}catch(Exception exp) {	
			logger.log(Level.SEVERE, AgsadminLogCode.KMZ_CREATION_FAILED, exp);
			throw new AdminException(AgsadminLogCode.KMZ_CREATION_FAILED,exp); 
		}finally {
			 try{
				 if(outputStream != null) {
					 outputStream.close();	
				 }		
			 }catch(Exception e) {
				 throw(e);
			 }
		}
	}
	
	private void backupKmz(final String kmzItemName,  final String pathToKmz) throws Exception {
		List<KmzBackupTask> tasks= new ArrayList<KmzBackupTask>();		
		tasks.add(new KmzBackupTask(this, pathToKmz, kmzItemName));
		CallableUtil.execute(tasks);
	}
	
	/**
	 * The instance is built when getInstance first loads this holder class.
	 */
	private static class InstanceHolder{
        private static final KmlContentManager instance= new KmlContentManager();
	}


	public static KmlContentManager getInstance() {
		return(InstanceHolder.instance);
	}
	
	/**
	 * Returns the joined path, not the canonical one, after checking that the canonical target
	 * lies strictly inside the canonical base. For example, base /kml with name ../x.kmz
	 * canonicalizes to /x.kmz, which is outside /kml, so IOException is thrown. An empty name
	 * gives /kml/, which equals the base and is also rejected.
	 */
	private static String resolveInKmlDirectory(final String baseDir, final String itemName) throws IOException {
		final String path= baseDir + File.separator + itemName;
		final File base= new File(baseDir + File.separator).getCanonicalFile();
		final File target= new File(path).getCanonicalFile();
		if(target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw(new IOException("Item name does not resolve to a file within the KML directory: " + itemName));
		}
		return(path);
	}
	
	private ServerDirectory getKmlDirectory() throws AdminException {
		final ServerDirectory[] serverDirs= store.getAllServerDirs(ServerDirectoryType.KML);
		if(serverDirs.length == 0) {
			throw(new AdminException(AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message()));
		}
		// When several KML directories are configured, only the first is used.
		return(serverDirs[0]);
	}
	
	/**
	 * Get the KMZ file path for the KMZ item
	 * @param kmzItem
	 * @return absolute path of the KMZ file
	 * @throws AdminException
	 */
	public String getItemDirectory(final Item kmzItem) throws AdminException {
		Args.checkForNull(new Object []{kmzItem});
		// Stays empty in the log message when the failure comes before the path is resolved.
		String dirName= "";
		try {
			String itemID= kmzItem.getItemID();		
			// Checking the ID first means an item missing from the store fails without touching
			// the file system.
			if(!store.existsPkg(itemID)) {
				throw(new Exception(AgsadminLogCode.INVALID_ITEM_ID.params(itemID).message()));
			}			
			final ServerDirectory serverDir= getKmlDirectory();
			dirName= resolveInKmlDirectory(serverDir.getDirectoryPath(), kmzItem.getItemName());
			final File fileDir= new File(dirName);
			if(!fileDir.exists()) {
				throw(new Exception(AgsadminLogCode.UPLOADED_ITEM_MISSING.params(itemID).message()));
			}
			return(fileDir.getAbsolutePath());
		}catch(Exception exp) {
			// Every failure, whatever its cause, is reported under the directory-not-found code.
			LogCode logCode= AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params(dirName);
			logger.log(Level.SEVERE, logCode, exp);
			throw(new AdminException(logCode,exp));
		}
	}


}
