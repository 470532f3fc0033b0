/*
 * Identifies a render destination by id, name and description.
 */
package render;

public interface RenderTarget {
    String getId();
    String getName();
    String getDescription();
}
