package com.ixdaro.source.parquet.private_.converters;

import com.ixdaro.source.parquet.api.IParquetParentContainer;

import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;

/**
 * {@link Converter} implementation that handles a single string element of a group and forwards
 * it to its parent at the end of the group.
 */
public class PivotStringElementConverter extends GroupConverter {

  /** The primitive converters of the underlying columns to forward the record event to */
  protected final Converter primitiveConverter;
  /**
   * The first level {@link IParquetParentContainer} parent of this group converter. It is
   * used on this {@link GroupConverter#end()} to notify the parent of a new element for the
   * accumulation.
   */
  protected final IParquetParentContainer parent;

  /** The value of the element */
  protected String element;

  /**
   * Constructor.
   *
   * @param parent the parent to forward the end of the group to
   */
  public PivotStringElementConverter(IParquetParentContainer parent) {
    // The inner container stores the decoded string in this converter rather than passing it on.
    // This way the parent receives it only once, when end() is called.
    this.primitiveConverter = new PivotStringPrimitiveConverter(
        new IParquetParentContainer() {
          @Override
          public void add(Object v) {
            setElement(v);
          }
        });
    this.parent = parent;
  }

  @Override
  public Converter getConverter(int fieldIndex) {
    // The same converter is returned for every field index, so the group is read as a single
    // string column.
    return primitiveConverter;
  }

  @Override
  public void start() {
    // The element is reset on each start, so a group that delivers no value forwards null instead
    // of the previous group's string.
    this.element = null;
  }

  @Override
  public void end() {
    // The parent gets exactly one add per group, and that value may be null.
    this.parent.add(this.element);
  }

  /** Set the element */
  protected void setElement(Object value) {
    this.element = (String) value;
  }
}
