/*
 * Writes a provider description into the types directory of the etc folder and reads it through
 * TypeManager. It then checks the service type, extension type and provider fields it holds. It
 * also checks that the service type's JSON form carries every field the XML gave.
 */
package com.esri.arcgis.discovery.servicelib.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class TypeManagerTest
{
	@Test
	void readsTheTypesOfAProvider() throws Exception
	{
		// The file must be named ArcObjects.xml because getTypeManager() without an argument loads
		// the default provider ArcObjects. Managers are cached per provider for the JVM's life, so
		// the file must exist before that provider is first requested.
		Path types = Path.of(PathFinder.getEtcDir(true), "types");
		Files.createDirectories(types);
		Files.writeString(types.resolve("ArcObjects.xml"),
				"<Provider><Name>ArcObjects</Name><ProviderType>engine</ProviderType>"
				+ "<Properties><Runtime>java</Runtime></Properties>"
				+ "<ServiceType><Name>MapServer</Name><DisplayName>Map Service</DisplayName><CLSID>esriCarto.MapServer</CLSID>"
				+ "<MaxUploadFileSize>10</MaxUploadFileSize><Info><WebCapabilities>Map,Query</WebCapabilities></Info>"
				+ "<Description>Maps</Description><ConfigFactoryCLSID>esriCarto.MapConfig</ConfigFactoryCLSID>"
				+ "<AllowedUploadFileTypes>msd</AllowedUploadFileTypes><Resources><Icon>map.png</Icon></Resources></ServiceType>"
				+ "<ExtensionType><Name>KmlServer</Name><ParentServiceType>MapServer</ParentServiceType>"
				+ "<ObjectFactoryCLSID>esriCarto.KmlFactory</ObjectFactoryCLSID><ObjectProperties><Compatibility>GoogleEarth</Compatibility></ObjectProperties></ExtensionType>"
				+ "</Provider>");

		TypeManager manager = TypeManager.getTypeManager();
		// Service types are keyed by their Name element.
		ServiceTypeInfo map = manager.getServiceTypeInfo("MapServer");
		assertEquals("Map Service", map.getDisplayName());
		assertEquals("esriCarto.MapServer", map.getTypeCLSID());
		// The text "10" of MaxUploadFileSize comes back as a number.
		assertEquals(10, map.getMaxUploadFileSize());
		assertEquals("Map,Query", map.getInfoProperty("WebCapabilities"));
		// the JSON carries each field of the XML
		JSONObject json = new JSONObject("{'Name':'MapServer','DisplayName':'Map Service','CLSID':'esriCarto.MapServer','Description':'Maps',"
				+ "'CfgFactoryPROGID':'esriCarto.MapConfig','MaxUploadFileSize':10,'AllowedUploadFileTypes':'msd','Properties':{},"
				+ "'Info':{'WebCapabilities':'Map,Query'},'Resources':{'Icon':'map.png'}}");
		// similar ignores key order. The JSON names the config factory CfgFactoryPROGID and gives
		// an empty Properties object, since this ServiceType has no Properties element. The
		// message shows the actual JSON on failure.
		assertTrue(json.similar(map.toJSON()), map.toJSON().toString());

		// Extension types are keyed by parent service type, then by name. So KmlServer looked up
		// under FeatureServer gives null.
		ExtensionTypeInfo kml = manager.getExtensionTypeInfo("MapServer", "KmlServer");
		assertEquals("MapServer", kml.getParentServiceType());
		// Each child of ObjectProperties becomes a PropertyInfo, with its text as the default
		// value.
		assertEquals("GoogleEarth", kml.getObjectProperty("Compatibility").defaultValue);
		assertEquals("esriCarto.KmlFactory", kml.toJSON().getString("ObjectFactoryCLSID"));
		assertNull(manager.getExtensionTypeInfo("FeatureServer", "KmlServer"));

		// This returns the same cached manager. The description is returned only because the
		// requested name matches its Name.
		ProviderInfo provider = TypeManager.getTypeManager("ArcObjects").getProviderInfo("ArcObjects");
		assertEquals("engine", provider.getProviderType());
		// Children of the Provider's Properties element become the provider's properties.
		assertEquals("java", provider.getProperties().get("Runtime"));
	}
}
