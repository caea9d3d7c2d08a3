/*
 * Renders the definitions of an analyzed application as records on a RecordPrinter, with one
 * method pair per definition type: one method fills a caller's printer and the other wraps it to
 * return a string. Each record is opened by beginRecord with the definition's type name and name,
 * gets its fields, and is closed by buf.end(). A class record also holds nested field and method
 * records in sorted order. The per-type PrintMode fields are set together by setPrintMode or in
 * cascade by setPrintDepth. printApplicationSummary takes a separate path: it builds a class tree
 * and collapses it into class counts.
 */
package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.BiConsumer;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.MapTree;
import org.vellario.ext.org.magicwerk.brownies.core.collections.TreeTools;
import org.vellario.ext.org.magicwerk.brownies.core.print.RecordPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.print.StringRecordPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ClassType;
import org.vellario.ext.org.magicwerk.brownies.core.strings.StringPrinter;
import org.vellario.ext.org.magicwerk.brownies.javassist.analyzer.tools.JavaAnalyzerTools;

/** Prints the definitions of an analyzed application (application, modules, packages, classes, fields, methods, sources)
 * as records.
 */

public class ApplicationPrinter {

	/**
	 * Level of detail chosen for each definition type; COUNT and NAMES apply to lists of
	 * definitions.
	 */
	public static enum PrintMode {
		/** Do not print anything */ NONE,
		/** Print only count (for lists) */ COUNT,
		/** Print only names (for lists) */ NAMES,
		/** Print all information */ FULL,
	}

	/**
	 * One mode per definition type, ordered from application down to parameter, followed by source
	 * module and source; all start as FULL.
	 */
	PrintMode printApplication = PrintMode.FULL;
	PrintMode printModule = PrintMode.FULL;
	PrintMode printPackage = PrintMode.FULL;
	PrintMode printClass = PrintMode.FULL;
	PrintMode printField = PrintMode.FULL;
	PrintMode printMethod = PrintMode.FULL;
	PrintMode printParameter = PrintMode.FULL;
	PrintMode printSourceModule = PrintMode.FULL;
	PrintMode printSource = PrintMode.FULL;

	/**
	 * Gives every one of the nine definition types the same mode.
	 */
	public<T extends BaseDef> void setPrintMode(PrintMode printMode) {
		this.printApplication = printMode;
		this.printModule = printMode;
		this.printPackage = printMode;
		this.printClass = printMode;
		this.printField = printMode;
		this.printMethod = printMode;
		this.printParameter = printMode;
		this.printSourceModule = printMode;
		this.printSource = printMode;
	}
	
	/** Set the given mode for the object types down to the given class, the types below are set to NONE.
	 * More detailed settings for specific object types can be done afterwards. */
	public <T extends BaseDef> void setPrintDepth(PrintMode printMode, Class<T> clazz) {
		// Assigns printMode from the top, switching to NONE just after the type equal to clazz.
		// With clazz = PackageDef.class, application, module and package get printMode, and class
		// through source get NONE. If clazz matches none of the checked types, all nine types keep
		// printMode.
		PrintMode mode = printMode;
		this.printApplication = mode;
		if (clazz == ApplicationDef.class) {
			mode = PrintMode.NONE;
		}
		this.printModule = mode;
		if (clazz == ModuleDef.class) {
			mode = PrintMode.NONE;
		}
		this.printPackage = mode;
		if (clazz == PackageDef.class) {
			mode = PrintMode.NONE;
		}
		this.printClass = mode;
		if (clazz == ClassDef.class) {
			mode = PrintMode.NONE;
		}
		this.printField = mode;
		if (clazz == FieldDef.class) {
			mode = PrintMode.NONE;
		}
		this.printMethod = mode;
		if (clazz == MethodDef.class) {
			mode = PrintMode.NONE;
		}
		this.printParameter = mode;
		if (clazz == ParameterDef.class) {
			mode = PrintMode.NONE;
		}
		// Source module and source are not checked themselves, so they share whatever mode the
		// parameter check left.
		this.printSourceModule = mode;
		this.printSource = mode;
	}

	// print application

    public String printApplication(ApplicationDef ad) {
        // Each string variant fills a fresh StringRecordPrinter through the printer variant and
        // returns its text.
        StringRecordPrinter buf = new StringRecordPrinter();
        printApplication(buf, ad);
        return buf.toString();
    }

    public void printApplication(RecordPrinter buf, ApplicationDef ad) {
		// The application record holds only the header from beginRecord; end() must follow to
		// close it.
		beginRecord(buf, ad);
		buf.end();
	}

	<T extends BaseDef> void doPrint(RecordPrinter buf, String desc, PrintMode printMode, IList<T> objs, BiConsumer<StringPrinter, T> objPrinter) {
	}

	// print source module
	
    public String printSourceModule(SourceModuleDef od) {
        StringRecordPrinter buf = new StringRecordPrinter();
        printSourceModule(buf, od);
        return buf.toString();
    }

	public void printSourceModule(RecordPrinter buf, SourceModuleDef od) {
		beginRecord(buf, od);
        // Source modules and sources add only their full path after the header.
        printLocation(buf, od);
        buf.end();
	}

	public String printSource(SourceDef sd) {
        StringRecordPrinter buf = new StringRecordPrinter();
        printSource(buf, sd);
        return buf.toString();
	}

	public void printSource(RecordPrinter buf, SourceDef sd) {
        beginRecord(buf, sd);
        printLocation(buf, sd);
        buf.end();
	}
	
    // print module

    public String printModule(ModuleDef od) {
        StringRecordPrinter buf = new StringRecordPrinter();
        printModule(buf, od);
        return buf.toString();
    }

	public void printModule(RecordPrinter buf, ModuleDef ud) {
        beginRecord(buf, ud);
        // Adds location and parent data only as far as the module implements the matching
        // interfaces.
        printBaseDef(buf, ud);
        buf.end();
	}

    // print package
	
	public String printPackage(PackageDef pd) {
        StringRecordPrinter buf = new StringRecordPrinter();
        printPackage(buf, pd);
        return buf.toString();
	}
	
    public void printPackage(RecordPrinter buf, PackageDef pd) {
        beginRecord(buf, pd);
        // Repeats the name as an explicit Package entry in addition to the name given in the
        // header.
        buf.add("Package", getName(pd));
        printBaseDef(buf, pd);
        buf.end();
	}

    void beginRecord(RecordPrinter buf, BaseDef bd) {
        // Every record header uses the definition's type name as record type and getName for the
        // name entry.
        buf.beginRecord(bd.getTypeName(), "name", getName(bd));
    }

    // print class
    
    public String printClass(ClassDef cd) {
        StringRecordPrinter buf = new StringRecordPrinter();
        printClass(buf, cd);
        return buf.toString();
    }

    public void printClass(RecordPrinter buf, ClassDef cd) {
        beginRecord(buf, cd);
        printBaseDef(buf, cd);

        // Module and package are handed over as objects, so their text depends on how the printer
        // renders them.
        ModuleDef ud = cd.getDeclaringModule();
        buf.add("declaringModule", ud);

        PackageDef pd = cd.getDeclaringPackage();
        buf.add("declaringPackage", pd);

        // Fields and then methods are written as nested records inside the still-open class
        // record, so buf.end() has to come after both loops.
        for (FieldDef fd : sorted(cd.getFieldDefs())) {
            printField(buf, fd);
        }
        
        for (MethodDef md : sorted(cd.getMethodDefs())) {
            printMethod(buf, md);
        }

        buf.end();
    }

    // print method
    
    public String printMethod(MethodDef md) {
        StringRecordPrinter buf = new StringRecordPrinter();
        printMethod(buf, md);
        return buf.toString();
    }

    public void printMethod(RecordPrinter buf, MethodDef md) {
        beginRecord(buf, md);
        buf.end();
    }
    
    // print field

    public String printField(FieldDef fd) {
        StringRecordPrinter buf = new StringRecordPrinter();
        printField(buf, fd);
        return buf.toString();
    }

    public void printField(RecordPrinter buf, FieldDef fd) {
        beginRecord(buf, fd);
        buf.end();
    }

    void printBaseDef(RecordPrinter buf, BaseDef bd) {
        // Both checks run independently, so a definition that implements both interfaces gets
        // Location followed by Parent and Declaring.
        if (bd instanceof IApplicationFile) {
            printLocation(buf, (IApplicationFile) bd);
        }
        if (bd instanceof IHasApplication) {
            printApplicationMember(buf, bd);
        }
    }

    void printApplicationMember(RecordPrinter buf, IHasApplication am) {
        buf.add("Parent", am.getParent());
        buf.add("Declaring", am.getDeclaring());
    }
    
    void printLocation(RecordPrinter buf, IApplicationFile rl) {
        buf.add("Location", rl.getFullPath());
    }

    /**
     * Writes seven name variants of the definition as separate entries.
     */
    void printNames(RecordPrinter buf, BaseDef bd) {
        buf.add("type", bd.getTypeName());
        buf.add("name", bd.getName());
        buf.add("simpleName", bd.getSimpleName());
        buf.add("typedName", bd.getTypedName());
        buf.add("simpleTypedName", bd.getSimpleTypedName());
        buf.add("qualifiedName", bd.getQualifiedName());
        buf.add("qualifiedSimpleName", bd.getQualifiedSimpleName());
    }
    
    /**
     * Single place that decides which name appears in record headers.
     */
    String getName(BaseDef bd) {
        return bd.getName();
    }

    public <T> IList<T> sorted(Collection<T> coll) {
        // Sorts a copy by string form, so the caller's collection is left in its order.
        IList<T> sorted = GapList.create(coll);
        sorted.sort(Comparator.comparing(s -> ObjectTools.toString(s)));
        return sorted;
    }

    public String printApplicationSummary(ApplicationDef ad) {
        // Nodes whose class is primitive or array are dropped, while nodes with a null value are
        // kept by the null check.
        MapTree<String, ClassDef> t = JavaAnalyzerTools.getClassTree(ad, true);
        t.removeValueIf(cd -> cd != null && (cd.getClassType() == ClassType.PRIMITVE || cd.getClassType() == ClassType.ARRAY));
        MapTree<IList<String>, Integer> t2 = reduceClassTree(t);
        return t2.toString();
    }

    /** Reduces the class tree and replaces the children of each node holding classes by the count of these classes. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    MapTree<IList<String>, Integer> reduceClassTree(MapTree<String, ClassDef> tree) {
        // The reduced tree is keyed by lists of names and holds lists of classes as values.
        MapTree<IList<String>, IList<ClassDef>> t2 = TreeTools.reduce(tree, false);

        // The raw cast reuses the copied structure so integer counts can replace values in place.
        final MapTree<IList<String>,Integer> newTree = (MapTree<IList<String>,Integer>) (MapTree) t2.copy();
        TreeTools.traverse(newTree, node -> {
            // A node qualifies only if at least one child's value list has a non-null entry.
            IList<IList<Object>> values = (IList) node.getChildValues();
            boolean hasValue = false;
            for (IList<Object> vals : values) {
                if (vals.containsIf(v -> v != null)) {
                    hasValue = true;
                    break;
                }
            }
            if (hasValue) {
                // The node takes the count from TreeTools.count over values with a non-null entry,
                // and its children are removed, so that subtree shows only the number.
                int count = TreeTools.count(node, v -> ((IList<?>) v).containsIf(c -> c != null));
                node.setValue(count);
                node.removeChildren();
            }
        });

        return newTree;
    }
}
