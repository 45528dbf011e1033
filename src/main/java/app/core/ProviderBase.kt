/*
 * An abstract class with no members; only its subclasses can be instantiated.
 */
package app.core

abstract class ProviderBase
