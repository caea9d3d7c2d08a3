package org.vellario.ext.org.magicwerk.brownies.core;

public class CollectionTools {
}
