/*
 * Holds the element and attribute names of the list XML documents as static strings. There is a
 * root element, a configuration section and a content section. The configuration section holds the
 * inventory unit, store and location lists and the packing luggage, location and weight settings.
 * The content section holds inventory and packing categories and their items. The class nesting
 * mirrors the XML nesting, so a name is reached by its path, such as
 * Content.PackingElement.CategoryElement.ItemElement.WeightInGramsAttribute. Several names come
 * from CommonXmlFormatConstants, so they match wherever that class is used.
 */
package com.solsazo.services;

public class ListContentXmlFormat {
	public static String ElementName = "root";
	
	/**
	 * Settings for a list, kept apart from its items, with one nested group for inventory lists
	 * and one for packing lists.
	 */
	public static class ConfigurationElement{
		public static String ElementName = "configuration";

		public static class Inventory{
			public static class UnitsElement{
				public static String ElementName = "unitList";
				public static class ItemElement{
					public static String ElementName = "item";
					public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
				}
			}
			public static class StoresElement{
				public static String ElementName = "storeList";
				public static class ItemElement{
					public static String ElementName = "item";
					public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
				}
			}
			public static class LocationsElement{
				public static String ElementName = "locationList";
				public static class ItemElement{
					public static String ElementName = "item";
					public static String NameAttribute =  CommonXmlFormatConstants.NameAttribute;
				}
			}
		}
		public static class Packing{
			public static class LuggagesElement{
				public static String ElementName = "luggages";
				public static class LuggageElement{
					public static String ElementName = "luggage";
					public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
				}
			}
			public static class LocationsElement{
				public static String ElementName = "locations";
				public static class LocationElement{
					public static String ElementName = "location";
					public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
				}
			}
			
			/**
			 * Only an element name is given, so no attribute names are defined for this setting.
			 */
			public static class IsweightinpoundElement{
				public static String ElementName = "isweightinpound";
			}
			

		}
	}
	/**
	 * The list body: categories holding items, in either the inventory or the packing form.
	 */
	public static class Content{
		public static class InventoryElement{
			public static String ElementName = "inventoryList";
			public static class CategoryElement{
				public static String ElementName = CommonXmlFormatConstants.CategoryElement;
				public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
				public static String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
				public static class ItemElement{
					public static String ElementName = CommonXmlFormatConstants.ItemElement;
					/**
					 * Attribute names for one inventory item; the category, location, store and
					 * unit attributes hold names from the configuration lists above.
					 */
					public static String NoteAttribute = "note";
					public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
					public static String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
					public static String QuantityAttribute = "quantity";					
					public static String UnitAttribute = "unit";
					public static String MaxQuantityAttribute = "maxQuantity";
					public static String ShopQuantityAttribute = "shopQuantity";
					public static String LocationAttribute = "location";
					public static String CategoryAttribute = "category";
					public static String StoreAttribute = "store";
					public static String IsCheckedAttribute = "isChecked";
				}
			}
		}
		
		public static class PackingElement{
			public static String ElementName = "packingList";
			public static class CategoryElement{
				public static String ElementName = CommonXmlFormatConstants.CategoryElement;
				public static String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
				/**
				 * This name is spelled out here rather than taken from CommonXmlFormatConstants
				 * like the others.
				 */
				public static String NameAttribute = "name";
				public static class ItemElement{
					public static String ElementName = CommonXmlFormatConstants.ItemElement;
					public static String NameAttribute = CommonXmlFormatConstants.NameAttribute;
					public static String ServerIDAttribute = CommonXmlFormatConstants.ServerID;
					public static String CheckedAttribute = "checked";
					public static String QuantityAttribute = "quantity";
					public static String WeightInGramsAttribute = "weightInGrams";
					public static String WeightInPoundsAttribute = "weightInPounds";
					public static String WeightInOuncesAttribute = "weightInOunces";
					public static String LocationAttribute = "location";
					public static String LuggageAttribute = "luggage";
				}
			}
		}
	}
	
}
