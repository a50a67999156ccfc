package com.solsazo.services;

/**
 * Names of the messages the cloud service returns; the nesting follows its message XML.
 */
public class MessageXmlFormat {
	public static class ReturnMessage {
		public static class FailMessage {
			public static class ExceptionElement {
				public static class AddListToServer {
					/**
					 * Returned when the user already has a list of that name.
					 */
					public static final String DuplicateNameException = "DuplicateNameException";
				}
			}
		}
	}
}
