/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package br.com.allavio.oscontrol;

public final class OrdemServicoActivity$$ExternalSyntheticBackport0 {

}
