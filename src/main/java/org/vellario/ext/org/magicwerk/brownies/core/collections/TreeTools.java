package org.vellario.ext.org.magicwerk.brownies.core.collections;

public class TreeTools {
}
