/*
 * An empty class with no fields or methods, so its instances carry no state.
 */
package com.fenletor.goqueue_usher.model;

public class SpecialRequest {
	
}
