/*
 * Inherits all of FileProvider's behavior unchanged.
 */
package com.galtelio.jonasapp;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
