/*
 * Declares an empty final class with no fields or methods.
 */
package com.melnetix.nakedking_orcVer;

final public class Reserved 
{
}
