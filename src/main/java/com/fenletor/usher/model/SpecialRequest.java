/*
 * Declares an empty class with no fields or methods.
 */
package com.fenletor.usher.model;

public class SpecialRequest {
}
