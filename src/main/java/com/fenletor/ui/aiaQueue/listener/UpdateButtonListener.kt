/*
 * Lets an implementer update a button from one boolean status.
 */
package com.fenletor.ui.aiaQueue.listener

interface UpdateButtonListener {

    fun updateButton(status: Boolean)
}
