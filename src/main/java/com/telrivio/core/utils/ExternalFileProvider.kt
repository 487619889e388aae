/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.telrivio.core.utils

import androidx.core.content.FileProvider

class ExternalFileProvider : FileProvider()
