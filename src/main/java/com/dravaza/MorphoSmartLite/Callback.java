package com.dravaza.MorphoSmartLite;

interface Callback {
}
