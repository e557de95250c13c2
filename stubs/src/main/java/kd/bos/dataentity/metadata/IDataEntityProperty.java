/*
 * Stand-in for the host platform's property metadata: only its name is used.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
