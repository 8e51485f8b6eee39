package com.zendeno.core.mapping;

/**
 * Base of the mappers read from a mapping file: class names are looked up through findMapping,
 * and the checksum of the file identifies the mapping.
 */
public abstract class AbstractNameMapper implements NameMapper {

    protected long checksum;

    /**
     * @return the original name of a mapped class name, or null if the class is not mapped
     */
    protected abstract String findMapping(String className);

    /**
     * Array class names ("[[Lx.A;") are mapped by their element class.
     */
    @Override
    public String deobfuscate(String className) {
        int dim = 0;
        while (dim < className.length() && className.charAt(dim) == '[') dim++;
        // Only object arrays are mapped by their element. "[[Lx.A;" gives dim 2, element "x.A",
        // and result "[[L" + original + ";". A primitive array such as "[I" is looked up whole.
        if (dim > 0 && className.startsWith("L", dim) && className.endsWith(";")) {
            String element = findMapping(className.substring(dim + 1, className.length() - 1));
            // An unmapped element returns the input unchanged, dimensions included.
            return element == null ? className : className.substring(0, dim + 1) + element + ";";
        }
        String name = findMapping(className);
        return name == null ? className : name;
    }

    @Override
    public boolean hasChecksum() {
        // Every file-based mapper has a checksum. It stays 0 until the subclass sets it.
        return true;
    }

    @Override
    public long getChecksum() {
        return checksum;
    }

    @Override
    public void close() {
    }
}
