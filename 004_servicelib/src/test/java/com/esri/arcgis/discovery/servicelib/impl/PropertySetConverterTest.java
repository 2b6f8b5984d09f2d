/*
 * Loads a sample .cfg resource into ServiceConfigProperties and converts it to an IPropertySet and
 * back through PropertySetConverter. It checks that name, type, service properties and extension
 * properties survive the round trip. It then checks how a folder is kept, including the root
 * folder.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.system.IPropertySet;

import java.io.InputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PropertySetConverterTest
{
	@Test
	void cfgFileConvertsToAPropertySetAndBack() throws Exception
	{
		ServiceConfigProperties cfg;
		// The resource is resolved relative to this class's package.
		try (InputStream in = getClass().getResourceAsStream("SampleWorld.MapServer.cfg"))
		{
			cfg = new ServiceConfigProperties(null, "SampleWorld", "MapServer", "esriCarto.MapServer", in);
		}
		// These expected values come from the resource's content. They show that the reader splits
		// plain service properties from settings such as MaxUsageTime and capabilities.
		assertEquals(600, cfg.getMaxUsageTime());
		assertEquals("Map,Query,Data", cfg.getServiceCapabilities());
		Map<String, String> properties = Map.of("FilePath", "/data/SampleWorld.msd", "MaxRecordCount", "1000");
		assertEquals(properties, cfg.getServiceProperties());
		assertArrayEquals(new String[] { "KmlServer" }, cfg.getAllExtensionNames());
		assertEquals("SingleImage,SeparateImages", cfg.getExtensionCapabilties("KmlServer"));

		// The KmlServer extension gets its alias before the conversion runs.
		cfg.setExtAliasTable(Map.of("KmlServer", "esriCarto.KmlServer"));
		IPropertySet set = PropertySetConverter.toPropertySet(cfg);
		// The class id goes in again here, as it does for the constructor.
		ServiceConfigProperties back = PropertySetConverter.toServiceConfigProperties("esriCarto.MapServer", set);

		assertEquals("SampleWorld", back.getServiceName());
		assertEquals("MapServer", back.getServiceType());
		assertEquals(properties, back.getServiceProperties());
		assertEquals(Map.of("Compatibility", "GoogleEarth"), back.getExtensionProperties("KmlServer"));

		// a service keeps its folder; the root folder "/" is no folder
		for (String[] folder : new String[][] { { "Hydro", "Hydro" }, { "/", null } })
		{
			// The folder "/" is stored as null at construction, and the round trip keeps it null;
			// "Hydro" comes back unchanged.
			ServiceConfigProperties rivers = new ServiceConfigProperties(folder[0], "Rivers", "MapServer", "esriCarto.MapServer");
			assertEquals(folder[1], rivers.getFolder());
			back = PropertySetConverter.toServiceConfigProperties("esriCarto.MapServer", PropertySetConverter.toPropertySet(rivers));
			assertEquals(folder[1], back.getFolder());
			assertEquals("Rivers", back.getServiceName());
		}
		// With the root folder, the qualified name is the bare service name.
		assertEquals("Rivers", ServiceNameBuilder.buildFQServiceName("/", "Rivers", null));
	}
}
