package com.telrivio.core.utils

import android.support.v4.content.FileProvider

/**
 * An empty subclass that gives FileUtils its own provider class for its authority.
 */
class ExternalFileProvider : FileProvider()
