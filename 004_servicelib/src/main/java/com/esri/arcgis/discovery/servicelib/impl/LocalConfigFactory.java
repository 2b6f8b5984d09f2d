/*
 * Adds a product code to the inherited factory settings; it starts as SERVER and changes only
 * through setProductCode.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;

/**
 * A configuration factory in an in-process server context.
 */
public class LocalConfigFactory extends ConfigFactoryImpl implements ConfigFactory
{
	private EsriProductCode productCode = EsriProductCode.SERVER;

	public void setProductCode(EsriProductCode productCode)
	{
		this.productCode = productCode;
	}
}
