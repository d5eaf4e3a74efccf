/*
 * Declares an empty marker interface with no members, for other types to implement.
 */
package com.fenletor

interface BasePresenter
