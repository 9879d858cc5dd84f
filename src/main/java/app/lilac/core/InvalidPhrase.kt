/*
 * An Exception subclass that carries only a message and adds nothing else.
 */
package app.lilac.core

class InvalidPhrase(message: String) : Exception(message)
