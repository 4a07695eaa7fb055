package com.norvavik.rosedpphotoframes;

import androidx.core.content.FileProvider;

/**
 * The FileProvider is a special subclass of ContentProvider that facilitates secure
 * sharing of files associated with an app by creating a content:// Uri for a file
 * instead of a file:/// Uri.
 */
public class NorvaVikFileProvider extends FileProvider {

}
