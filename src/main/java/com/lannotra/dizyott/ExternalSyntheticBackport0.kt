/*
 * Declares a class with no constructor parameters, members or behavior.
 */
package com.lannotra.dizyott

class ExternalSyntheticBackport0
