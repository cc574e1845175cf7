package com.ixdaro.source.parquet.private_.impl;

import com.ixdaro.database.datastore.internal.IDatastoreSchemaMetadata;
import com.ixdaro.database.datastore.internal.IInternalDatastore;
import com.ixdaro.database.datastore.internal.dictionary.ISchemaDictionaryProvider;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.parquet.api.IParquetParentContainer;
import com.ixdaro.source.parquet.api.IParquetRecordToObject;
import com.ixdaro.source.parquet.api.IStoreToParquetMapping;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParser;
import com.ixdaro.source.parquet.api.parsers.IParquetFieldParsers;
import com.ixdaro.source.parquet.internal.parsers.DoubleArrayFieldParser;
import com.ixdaro.source.parquet.internal.parsers.FloatArrayFieldParser;
import com.ixdaro.source.parquet.internal.parsers.IntegerArrayFieldParser;
import com.ixdaro.source.parquet.internal.parsers.LongArrayFieldParser;
import com.ixdaro.source.parquet.internal.parsers.StringArrayFieldParser;
import com.ixdaro.source.parquet.private_.IParquetConverterFactory;
import com.ixdaro.source.parquet.private_.IParquetMappingProvider;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.internal.util.StringUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.IWritableByteRecord;
import com.ixdaro.tech.records.internal.impl.RecordFormat;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.parquet.avro.AvroSchemaConverter;
import org.apache.parquet.io.api.Converter;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Implementation of the {@link IParquetConverterFactory}. This implementation computes the
 * {@link Converter} of each parquet field from the {@link Schema} of the parquet file. <br>
 */
public class ParquetConverterFactory implements IParquetConverterFactory, IParquetMappingProvider {

  /**
   * Logger named after this class.
   */
  public static final Logger OLD_LOGGER = LoggerFactory.getLogger(ParquetConverterFactory.class);
  /**
   * Class logger.
   */
  public static final Logger LOGGER = SourceLoggerConstants.PARQUET_LOGGER;
  /**
   * the store dictionaries provider
   */
  protected final ISchemaDictionaryProvider dictionaryProvider;
  /**
   * the schema metadata
   */
  protected final IDatastoreSchemaMetadata schemaMetadata;
  /** table format of current store */
  protected final IRecordFormat recordFormat;

  /**
   * One entry per datastore field; set to -1 for the fields that are fed by no column calculator.
   */
  protected final int[] indexMapping;

  /**
   * the correspondence relationship between fields of the datastore record and the
   * {@link IParquetRecordToObject} to apply when argument conversion is required
   */
  protected final IParquetRecordToObject[] columnCalculators;

  /**
   * the {@link IParquetFieldParser} to apply on each parquet field, indexed by parquet field index,
   * when parsing a parquet field before passing it to a {@link IParquetRecordToObject}
   */
  protected IParquetFieldParser[] parsersByIndex;

  /**
   * the mapping object
   */
  protected final IStoreToParquetMapping storeToParquetMapping;

  /**
   * parquet specific field parsers (specific to a project)
   */
  protected final IParquetFieldParsers parsers;

  /**
   * defines whether the current ParquetConverterFactory is initialized
   */
  protected boolean isInitialized;
  /**
   * Record that stores the default store value of each field, with dictionarized defaults resolved
   * to their actual values.
   */
  protected IWritableByteRecord defaultRecord;

  /**
   * Constructor
   *
   * @param datastore           the datastore
   * @param parsers             custom parsers for the parquet project
   * @param storeToParquetMapping the mapping to use from a parquet record to a datastore one. The
   *                              mapping defines where each field is read from
   */
  public ParquetConverterFactory(
      IInternalDatastore datastore,
      IParquetFieldParsers parsers,
      IStoreToParquetMapping storeToParquetMapping) {
    // The mapping is validated before any field is assigned, so an unknown store or store field
    // makes construction fail with a ConfigurationException.
    validateStoreFromMapping(storeToParquetMapping, datastore.getQueryMetadata().getMetadata());
    this.storeToParquetMapping = storeToParquetMapping;
    this.dictionaryProvider = datastore.getMasterHead().getSchema().getDictionaries();
    this.schemaMetadata = datastore.getQueryMetadata().getMetadata();
    this.recordFormat =
        this.schemaMetadata
            .getStoreMetadata(this.storeToParquetMapping.getStoreName())
            .getStoreFormat()
            .getRecordFormat();

    // Both per-field arrays are sized from the table's field count. They are indexed in the same
    // order as recordFormat and the schema metadata field list.
    int numFields = datastore.getCurrentSchema().getTable(storeToParquetMapping.getStoreName()).getFields().size();
    this.indexMapping = new int[numFields];
    this.columnCalculators = new IParquetRecordToObject[numFields];
    this.parsers = parsers;
    this.isInitialized = false;
    // This must run last among the constructor steps, because it reads recordFormat,
    // dictionaryProvider and storeToParquetMapping.
    this.initializeDefaultValues();
  }

  /** Checks that the parquet mapping refers to an existing store and fields in the datastore. */
  protected void validateStoreFromMapping(
      IStoreToParquetMapping storeToParquetMapping, IDatastoreSchemaMetadata schemaMetadata) {
    String mappedStoreName = storeToParquetMapping.getStoreName();

    // Validate store name
    if (!schemaMetadata.getStoreNames().contains(mappedStoreName)) {
      throw new ConfigurationException(
          "The mapping refers to non-existing store named '"
              + storeToParquetMapping.getStoreName()
              + "'. Available stores are: "
              + schemaMetadata.getStoreNames()
              + ".",
          "Ensure that the mapping refers to an existing store.");
    }

    // Validate store fields
    Set<String> mappedStoreFields = new HashSet<>(storeToParquetMapping.getMappedStoreFields());

    // removeAll leaves only the mapped names the store lacks. For example, mapped {a, b, x}
    // against store {a, b, c} leaves {x}. Duplicate mapped names collapse in the set.
    Collection<String> validStoreFields = schemaMetadata.getFields(mappedStoreName);
    mappedStoreFields.removeAll(validStoreFields);

    if (!mappedStoreFields.isEmpty()) {
      throw new ConfigurationException(
          "The mapping refers to non-existing field(s) ["
              + String.join(", ", mappedStoreFields)
              + "] in store "
              + mappedStoreName
              + ". Available fields are: ["
              + String.join(", ", validStoreFields)
              + "].",
          "Ensure that the mapping refers to existing store fields.");
    }
  }

  @Override
  public @Nullable Converter getConverter(
      IParquetParentContainer parent, Schema fieldSchema, int parquetFieldIndex) {
    // Precondition: initialize(Schema) must have completed, because parsersByIndex is built there.
    if (!this.isInitialized) {
      throw new IxdaRoRuntimeException(
          "ParquetConvertFactory must be initialized with initialize function");
    }
    // The array is indexed by parquet field index. A null entry means no parser is registered, and
    // this method then returns null.
    IParquetFieldParser parquetFieldParser = this.parsersByIndex[parquetFieldIndex];
    return parquetFieldParser == null ? null : parquetFieldParser.getParser(parent, fieldSchema);
  }

  @Override
  public void initialize(Schema schema) throws IxdaRoRuntimeException {
    // Validation must come first. Otherwise an unknown parquet name would give index -1, which
    // initializeFieldParsers and createColumnCalculator then use as an array index.
    validateMappingFields(schema);

    // Initialize field parsers
    this.initializeFieldParsers(schema);

    // initialisation of column calculators and indexMapping
    List<String> storeFields = this.schemaMetadata.getFields(this.getStoreName());

    int size = storeFields.size();

    for (int storeFieldIndex = 0; storeFieldIndex < size; storeFieldIndex++) {
      String storeFieldName = storeFields.get(storeFieldIndex);
      Class<?> storeFieldClass = this.recordFormat.getContentClass(storeFieldIndex);

      // createColumnCalculator reads parsersByIndex, so the field parsers must already be
      // initialized for this schema.
      IParquetRecordToObject columnCalculator =
          this.createColumnCalculator(storeFieldName, storeFieldClass, schema);

      // Only key fields must be fed. Non-key fields with no calculator are allowed and left
      // unmapped.
      if (columnCalculator == null && this.isKeyField(storeFieldIndex)) {
        throw new ConfigurationException(
            "The key field '"
                + storeFields.get(storeFieldIndex)
                + "' of store "
                + this.storeToParquetMapping.getStoreName()
                + " is not fed by the mapping "
                + this.storeToParquetMapping,
            "Key fields need to be loaded. You can either load it through one of the parquet fields "
                + schema.getFields().stream()
                .map(Schema.Field::name)
                .collect(Collectors.joining(", ", "[", "]"))
                + " or by using a column calculator.");
      }

      // Only unmapped fields get -1 here. The slot is also reset to null, so a calculator from a
      // previous initialize call does not remain.
      if (columnCalculator == null) {
        // no column calculation to apply and no default value to put
        // -> the corresponding datastore field is not mapped
        this.indexMapping[storeFieldIndex] = -1;
        this.columnCalculators[storeFieldIndex] = null;
      } else {
        this.columnCalculators[storeFieldIndex] = columnCalculator;
      }
    }

    // The flag is set only after every store field has been processed. If initialize throws on a
    // first call, the factory stays unusable.
    this.isInitialized = true;
  }

  /** Initializes the parquet's field parsers for the current file (using the pq schema) */
  protected void initializeFieldParsers(Schema schema) {
    // We initialize pq field parsers with most appropriate parsers:
    // a. the parsers using the store field class
    // b. then the custom parsers (higher priority)
    this.parsersByIndex = new IParquetFieldParser[schema.getFields().size()];

    // a. using store field class
    List<String> storeFields = this.schemaMetadata.getFields(this.storeToParquetMapping.getStoreName());
    int size = storeFields.size();

    for (int storeFieldIndex = 0; storeFieldIndex < size; storeFieldIndex++) {
      String storeFieldName = storeFields.get(storeFieldIndex);
      // A null name means the store field is not read from this file.
      String pqFieldName = this.storeToParquetMapping.getParquetFieldName(storeFieldName, schema);

      if (pqFieldName != null) {
        Class<?> storeFieldClass = this.recordFormat.getContentClass(storeFieldIndex);
        // Only array store types get a parser by default. Scalar fields keep a null entry unless a
        // custom parser is registered for them.
        if (double[].class.equals(storeFieldClass)) {
          int pqIndex = IStoreToParquetMapping.getIndexOfFieldNamed(pqFieldName, schema);
          this.parsersByIndex[pqIndex] = new DoubleArrayFieldParser();
        } else if (String[].class.equals(storeFieldClass)) {
          int pqIndex = IStoreToParquetMapping.getIndexOfFieldNamed(pqFieldName, schema);
          this.parsersByIndex[pqIndex] = new StringArrayFieldParser();
        } else if (float[].class.equals(storeFieldClass)) {
          int pqIndex = IStoreToParquetMapping.getIndexOfFieldNamed(pqFieldName, schema);
          this.parsersByIndex[pqIndex] = new FloatArrayFieldParser();
        } else if (int[].class.equals(storeFieldClass)) {
          int pqIndex = IStoreToParquetMapping.getIndexOfFieldNamed(pqFieldName, schema);
          this.parsersByIndex[pqIndex] = new IntegerArrayFieldParser();
        } else if (long[].class.equals(storeFieldClass)) {
          int pqIndex = IStoreToParquetMapping.getIndexOfFieldNamed(pqFieldName, schema);
          this.parsersByIndex[pqIndex] = new LongArrayFieldParser();
        }
      }
    }

    // b. Custom parsers
    if (this.parsers != null) {
      // Custom parsers are applied after the type-based ones. They therefore overwrite any array
      // parser at the same parquet index.
      for (Schema.Field pqField : schema.getFields()) {
        String pqFieldName = pqField.name();
        IParquetFieldParser parser = this.parsers.getParser(pqFieldName);
        if (parser != null) {
          int pqIndex = IStoreToParquetMapping.getIndexOfFieldNamed(pqFieldName, schema);
          this.parsersByIndex[pqIndex] = parser;
        }
      }
    }
  }

  /**
   * Validates that every parquet field referred to by the mapping exists in the given schema.
   *
   * @param parquetSchema the parquet schema
   * @throws ConfigurationException if at least one mapped field is not present in the parquet
   *                                fields
   */
  protected void validateMappingFields(Schema parquetSchema) {
    // Mapped fields are only supported at top-level.
    Map<String, String> invalidMappings = computeInvalidStoreToParquetMappings(parquetSchema);

    if (!invalidMappings.isEmpty()) {
      throwInvalidMappingException(invalidMappings, parquetSchema.getFields());
    }
  }

  /**
   * Returns map <store Field mapping -> invalid parquet mapping>
   *
   * @param parquetSchema the parquet schema
   * @return the invalid mappings
   */
  protected Map<String, String> computeInvalidStoreToParquetMappings(Schema parquetSchema) {
    List<String> storeFields = schemaMetadata.getFields(this.storeToParquetMapping.getStoreName());

    // The map is presized for the worst case, where every store field is invalid.
    Map<String, String> invalidMappings = HashMap.newHashMap(storeFields.size());
    for (String storeField : storeFields) {
      String parquetField =
          this.storeToParquetMapping.getParquetFieldName(storeField, parquetSchema);
      // An index of -1 means the name is not among the top-level fields of the schema.
      if (parquetField != null
          && IStoreToParquetMapping.getIndexOfFieldNamed(parquetField, parquetSchema) == -1) {
        invalidMappings.put(storeField, parquetField);
      }
    }
    return invalidMappings;
  }

  /**
   * Creates error message and throws it.
   *
   * @param invalidStoreToParquetMappings the invalid mappings.
   * @param availableParquetFields        The available parquet fields.
   * @throws ConfigurationException whenever a mapping is not valid.
   */
  protected void throwInvalidMappingException(
      Map<String, String> invalidStoreToParquetMappings, List<Schema.Field> availableParquetFields) {
    StringBuilder errorMessage =
        new StringBuilder("The following store -> parquet mapping(s) refer to non-existing parquet fields:\n");
    // There is one line per invalid mapping. Line order follows HashMap iteration and is not
    // defined.
    invalidStoreToParquetMappings.forEach(
        (storeField, parquetField) -> {
          errorMessage
              .append("'")
              .append(storeField)
              .append("' -> '")
              .append(parquetField)
              .append("' (existing fields are ")
              .append(
                  suggestSimilarFields(
                      parquetField, availableParquetFields.stream().map(Schema.Field::name), 4))
              .append(")\n");
        });
    throw new ConfigurationException(
        errorMessage.toString(), "verify that the parquet file contains the mapped fields.");
  }

  /**
   * Returns a list of the closest suggestions computed with the levenshtein distance.
   *
   * @param field           the field to find a suggestion for.
   * @param suggestionStream the stream of possible fields.
   * @param suggestionCount the number of suggestions to generate.
   * @return the generated suggestions as a string.
   */
  protected String suggestSimilarFields(String field, Stream<String> suggestionStream, int suggestionCount) {
    // Candidates are sorted by edit distance to the missing name, closest first; ties keep schema
    // order because sorted() is stable. For example, "prise" ranks "price" (distance 1) ahead of
    // "id". At most suggestionCount names are kept.
    return suggestionStream
        .sorted(Comparator.comparingInt(s -> StringUtil.distanceLevenshtein(s, field)))
        .limit(suggestionCount)
        .collect(Collectors.joining(", ", "[", "]"));
  }

  /** @return whether the datastore field at the given index is a key */
  protected boolean isKeyField(int index) {
    // The key fields are looked up on every call and compared by the field name at this index in
    // recordFormat.
    List<String> keyFields = this.schemaMetadata.getKeyFields(this.storeToParquetMapping.getStoreName());
    return keyFields.contains(this.recordFormat.getFieldName(index));
  }

  @Override
  public int getDatastoreFieldType(int index) {
    // This returns the store's type code for the field; Types.isNullable is applied to it.
    return this.recordFormat.getType(index);
  }

  @Override
  public int getNumberOfFields() {
    // The count equals the number of datastore fields, fixed at construction.
    return this.indexMapping.length;
  }

  @Override
  public String getStoreName() {
    return this.storeToParquetMapping.getStoreName();
  }

  @Override
  public IStoreToParquetMapping getMapping() {
    return this.storeToParquetMapping;
  }

  /**
   * @param index the field index
   * @return the {@link IParquetRecordToObject} linked to the given datastore field by the given
   *     parquet mapping, if there is one.
   */
  @Override
  public IParquetRecordToObject getColumnCalculator(int index) {
    // This returns null for a field no calculator feeds, and also before initialize.
    return this.columnCalculators[index];
  }

  @Override
  public IRecordReader getDefaultValuesRecord() {
    return this.defaultRecord;
  }

  /** Initialize the {@link #defaultRecord} used to store default values */
  private void initializeDefaultValues() {
    // The non-dictionarized types are used so that the default record holds actual values rather
    // than dictionary positions.
    int[] fieldTypes = this.recordFormat.getNonDictionarizedTypes();
    RecordFormat defaultRecordFormat =
        new RecordFormat(this.recordFormat.getFieldNames().toArray(String[]::new), fieldTypes);
    this.defaultRecord = defaultRecordFormat.newRecord();

    IDictionaryProvider dicProvider =
        this.dictionaryProvider.getStoreDictionaries(this.storeToParquetMapping.getStoreName());
    for (int index = 0; index < this.recordFormat.getFieldCount(); index++) {
      // Dictionaries are looked up by the same field index as recordFormat. Null means the field
      // is not dictionarized.
      final IDictionary<?> dic = dicProvider.getDictionary(index);
      if (dic == null) {
        this.defaultRecord.write(index, this.recordFormat.getDefault(index));
      } else {
        // For a dictionarized field the stored default is an int position. The dictionary read
        // turns it into the value it represents.
        final int dictionarizedValue = (int) this.recordFormat.getDefault(index);
        this.defaultRecord.write(index, dic.read(dictionarizedValue));
      }
    }
  }

  /**
   * Creates a parquet record to object calculator. The process is the following:
   *
   * <ol>
   *   <li>First we try to get a valid column calculator from the mapping
   *   <li>If none is provided, we try to create the default column calculator
   * </ol>
   *
   * @param storeFieldName  Name of the store field to create the column calculator for
   * @param storeFieldType  Java type of the store field
   * @param schema          the parquet schema of the file to read
   * @return the column calculator
   */
  protected IParquetRecordToObject createColumnCalculator(
      String storeFieldName, Class<?> storeFieldType, Schema schema) {
    // first check if a specific column calculator is provided
    IParquetRecordToObject columnCalculator =
        this.storeToParquetMapping.getColumnCalculator(storeFieldName, storeFieldType, schema);
    // A calculator from the mapping takes precedence. Only its output type is checked against the
    // store type, not the parquet column's type.
    if (columnCalculator != null) {
      Class<?> outputType = columnCalculator.getOutputType();
      validateTypesFromInputType(outputType, storeFieldType, storeFieldName, schema);
      return columnCalculator;
    }

    // if not, we try to create a calculator from the default ColumnCalculators
    IParquetRecordToObject defaultCC =
        this.createDefaultColumnCalculator(storeFieldName, storeFieldType, schema);
    if (defaultCC != null) {
      String pqFieldName = this.storeToParquetMapping.getParquetFieldName(storeFieldName, schema);
      // pqFieldName is non-null here, since a default calculator exists only for mapped fields.
      // The earlier validation also ensures the index is not -1.
      int pqIndex = IStoreToParquetMapping.getIndexOfFieldNamed(pqFieldName, schema);
      // This branch applies only when a custom parser is registered for this name. Because custom
      // parsers overwrite the type-based ones, parsersByIndex[pqIndex] is then that custom parser.
      // Type-based array parsers fall through to the parquet schema check instead.
      if (this.parsersByIndex[pqIndex] != null
          && this.parsers != null
          && this.parsers.getParser(pqFieldName) != null) {
        // if a custom parser is provided, we check that the target type of the parser is
        // compatible
        Class<?> outputType = this.parsersByIndex[pqIndex].getOutputType();
        validateTypesFromInputType(outputType, storeFieldType, storeFieldName, pqFieldName, schema);
      } else {
        // we validate that the types (of pq and store) match
        this.validateTypesFromParquet(storeFieldType, storeFieldName, pqFieldName, schema);
      }
      return defaultCC;
    }

    return null;
  }

  /**
   * Create the appropriate default {@link IParquetRecordToObject} for the given store field.
   *
   * @param storeFieldName name of the store field to map
   * @param storeFieldType type of the store field (according to store format i.e. received event)
   * @param schema         parquet schema of the file to read
   * @return the {@link IParquetRecordToObject} to apply on the parquet field with the given name,
   * the type of the given datastore field and the given schema or <code>null</code> if the
   * store field is mapped to no parquet field
   */
  protected IParquetRecordToObject createDefaultColumnCalculator(
      String storeFieldName, Class<?> storeFieldType, Schema schema) {
    // 1. Retrieving the field index
    String parquetFieldName = this.storeToParquetMapping.getParquetFieldName(storeFieldName, schema);

    // Returning null leads initialize to mark the field -1, or to throw if it is a key.
    if (parquetFieldName == null) {
      // No parquet field name
      return null;
    }

    int index = IStoreToParquetMapping.getIndexOfFieldNamed(parquetFieldName, schema);
    int datastoreFieldIndex = this.recordFormat.getFieldIndex(storeFieldName);

    // The nullable test comes before the primitive class tests. A nullable field therefore always
    // gets the Object calculator.
    if (Types.isNullable(this.getDatastoreFieldType(datastoreFieldIndex))) {
      return this.getDefaultParquetRecordToObject(index);
    } else if (storeFieldType.equals(double.class)) {
      return this.getDefaultParquetRecordToDouble(index);
    } else if (storeFieldType.equals(float.class)) {
      return this.getDefaultParquetRecordToFloat(index);
    } else if (storeFieldType.equals(long.class)) {
      return this.getDefaultParquetRecordToLong(index);
    } else if (storeFieldType.equals(int.class)) {
      return this.getDefaultParquetRecordToInteger(index);
    } else if (storeFieldType.equals(boolean.class)) {
      return this.getDefaultParquetRecordToBoolean(index);
    } else {
      return this.getDefaultParquetRecordToObject(index);
    }
  }

  /** @return the default parquetRecord to object to apply on the parquet non-primitive argument */
  private IParquetRecordToObject getDefaultParquetRecordToObject(int index) {
    // A null parquet value yields the default passed in by the caller. Otherwise the raw value at
    // the parquet index is returned unchanged.
    return (parquetRecord, defaultValue) -> {
      if (parquetRecord.isNull(index)) {
        return defaultValue;
      }
      return parquetRecord.get(index);
    };
  }

  /** @return the default parquetRecord to boolean when argument is primitive boolean */
  private IParquetRecordToObject.IParquetRecordToBoolean getDefaultParquetRecordToBoolean(int index) {
    // This is the same null handling as the Object calculator, with the value read through the
    // boolean accessor.
    return (parquetRecord, defaultValue) -> {
      if (parquetRecord.isNull(index)) {
        return defaultValue;
      }
      return parquetRecord.getBoolean(index);
    };
  }

  /** @return the default parquetRecord to integer when argument is an int */
  private IParquetRecordToObject.IParquetRecordToInteger getDefaultParquetRecordToInteger(int index) {
    // This is the same null handling, with the value read through the int accessor.
    return (parquetRecord, defaultValue) -> {
      if (parquetRecord.isNull(index)) {
        return defaultValue;
      }
      return parquetRecord.getInt(index);
    };
  }

  /** @return the default parquetRecord to long when argument is a long */
  private IParquetRecordToObject.IParquetRecordToLong getDefaultParquetRecordToLong(int index) {
    // This is the same null handling, with the value read through the long accessor.
    return (parquetRecord, defaultValue) -> {
      if (parquetRecord.isNull(index)) {
        return defaultValue;
      }
      return parquetRecord.getLong(index);
    };
  }

  /** @return the default parquetRecord to float when argument is a float */
  private IParquetRecordToObject.IParquetRecordToFloat getDefaultParquetRecordToFloat(int index) {
    // This is the same null handling, with the value read through the float accessor.
    return (parquetRecord, defaultValue) -> {
      if (parquetRecord.isNull(index)) {
        return defaultValue;
      }
      return parquetRecord.getFloat(index);
    };
  }

  /** @return the default parquetRecord to double when argument is a double */
  private IParquetRecordToObject.IParquetRecordToDouble getDefaultParquetRecordToDouble(int index) {
    // This is the same null handling, with the value read through the double accessor.
    return (parquetRecord, defaultValue) -> {
      if (parquetRecord.isNull(index)) {
        return defaultValue;
      }
      return parquetRecord.getDouble(index);
    };
  }

  /**
   * Validate that the types of the given parquet and store fields match
   *
   * @param storeType       the type of the datastore field
   * @param storeFieldName  the store field name
   * @param parquetFieldName the parquet field name (mapped to the store field)
   * @param schema          the parquet schema
   * @throws ConfigurationException if the store and parquet field types are incompatible
   */
  protected void validateTypesFromParquet(
      Class<?> storeType, String storeFieldName, String parquetFieldName, Schema schema) {

    // A name absent from the schema has no type to compare, so the check is skipped.
    int index = IStoreToParquetMapping.getIndexOfFieldNamed(parquetFieldName, schema);
    if (index == -1) {
      return;
    }

    // The nullable union is unwrapped, so an optional column is compared on its value type.
    Schema parquetFieldSchema = AvroSchemaConverter.getNonNull(schema.getFields().get(index).schema());

    // test if the datastore type and the parquet type are compatible
    if (!areCompatible(parquetFieldSchema, storeType)) {
      throw new ConfigurationException(
          "Incompatible Type: datastore type '"
              + storeType.getCanonicalName()
              + "' doesn't match parquet type '"
              + parquetFieldSchema.getType().getName()
              + "' for the store field '"
              + storeFieldName
              + "' and parquet field '"
              + parquetFieldName
              + "'. ",
          "You can either change the type of your datastore field, or add a column calculator to transform the"
              + " parquet field into something compatible with the datastore.");
    }
  }

  /**
   * Validate that the types of the given parquet and store fields match
   *
   * @param inputType       type to compare with the store field
   * @param storeType       store type
   * @param storeFieldName  name of the store field
   * @param parquetFieldName name of the parquet field
   * @param schema          the parquet schema
   * @throws ConfigurationException if the store and parquet field types are incompatible
   */
  protected void validateTypesFromInputType(
      Class<?> inputType, Class<?> storeType, String storeFieldName, String parquetFieldName, Schema schema) {
    // fetching the parquet field
    int index = IStoreToParquetMapping.getIndexOfFieldNamed(parquetFieldName, schema);
    if (index == -1) {
      return;
    }

    // The parquet schema here only supplies the type name for the error message. Compatibility is
    // judged on inputType.
    Schema parquetFieldSchema = AvroSchemaConverter.getNonNull(schema.getFields().get(index).schema());

    // test if the datastore type and the parquet type are compatible
    if (!areCompatible(inputType, storeType)) {
      throw new ConfigurationException(
          "Incompatible Type: datastore type '"
              + storeType.getCanonicalName()
              + "' doesn't match parquet type '"
              + parquetFieldSchema.getType().getName()
              + "' for the store field '"
              + storeFieldName
              + "' and parquet field '"
              + parquetFieldName
              + "'. ",
          "You can either change the type of your datastore field, or add a column calculator to transform the"
              + " parquet field into something compatible with the datastore.");
    }
  }

  /**
   * Validate the types of the given store and parquet fields
   *
   * @param inputType      type to compare with the store field
   * @param storeType      store type
   * @param storeFieldName name of the store field
   * @param schema         parquet schema
   * @throws ConfigurationException if the store and parquet field types are incompatible
   */
  protected void validateTypesFromInputType(
      Class<?> inputType, Class<?> storeType, String storeFieldName, Schema schema) {
    // test if the datastore type and the parquet type are compatible
    if (!areCompatible(inputType, storeType)) {
      // If the field is mapped, this call throws first with the parquet-oriented message, because
      // it repeats the same compatibility test. The calculator message below is reached only when
      // the field is unmapped or absent from the schema.
      String pqFieldName = this.storeToParquetMapping.getParquetFieldName(storeFieldName, schema);
      if (pqFieldName != null) {
        validateTypesFromInputType(inputType, storeType, storeFieldName, pqFieldName, schema);
      }

      throw new ConfigurationException(
          "Incompatible Type: datastore type '"
              + storeType.getCanonicalName()
              + "' doesn't match its column calculator type '"
              + inputType.getCanonicalName()
              + "' for the store field '"
              + storeFieldName
              + "'. ",
          "You can either change the type of your datastore field, or change the column calculator to something"
              + " compatible.");
    }
  }

  /**
   * Verifies whether a value of the given input type can be stored in a datastore field of the
   * given store type.
   */
  protected boolean areCompatible(Class<?> inputType, Class<?> storeType) {
    // Object on either side is always accepted.
    if (storeType.equals(Object.class) || inputType.equals(Object.class)) {
      // If one is Object we accept it
      return true;
    } else if (storeType.equals(double.class)) {
      return inputType.equals(double.class) || inputType.equals(Double.class);
    } else if (storeType.equals(float.class)) {
      return inputType.equals(float.class) || inputType.equals(Float.class);
    } else if (storeType.equals(long.class)) {
      return inputType.equals(long.class) || inputType.equals(Long.class);
    } else if (storeType.equals(int.class)) {
      return inputType.equals(int.class) || inputType.equals(Integer.class);
    } else if (storeType.equals(boolean.class)) {
      return inputType.equals(boolean.class) || inputType.equals(Boolean.class);
    } else if (storeType.equals(double[].class)) {
      // For array store types, an IVector input is accepted as well as the matching primitive
      // array.
      return inputType.equals(double[].class) || inputType.equals(IVector.class);
    } else if (storeType.equals(float[].class)) {
      return inputType.equals(float[].class) || inputType.equals(IVector.class);
    } else if (storeType.equals(long[].class)) {
      return inputType.equals(long[].class) || inputType.equals(IVector.class);
    } else if (storeType.equals(int[].class)) {
      return inputType.equals(int[].class) || inputType.equals(IVector.class);
    } else if (storeType.equals(String[].class)) {
      return inputType.equals(String[].class) || inputType.equals(IVector.class);
    } else {
      return false;
    }
  }

  static boolean areCompatible(Schema parquetFieldSchema, Class<?> storeType) {
    boolean compatible;
    // An Object store field accepts any parquet type, including nested and unknown ones.
    if (Object.class.equals(storeType)) {
      compatible = true;
    } else {
      compatible =
          switch (parquetFieldSchema.getType()) {
            // The store type must be a supported array class, and the element schema must match
            // its component type recursively. For example, array<double> matches double[] because
            // DOUBLE matches double.
            case ARRAY ->
                SUPPORTED_ARRAY_CLASSES.contains(storeType)
                    && areCompatible(AvroSchemaConverter.getNonNull(parquetFieldSchema.getElementType()),
                    storeType.getComponentType());
            // Raw bytes, fixed or variable length, are accepted only into double[].
            case BYTES, FIXED -> storeType.equals(double[].class);
            case BOOLEAN -> storeType.equals(boolean.class) || storeType.equals(Boolean.class);
            case DOUBLE -> storeType.equals(double.class) || storeType.equals(Double.class);
            case FLOAT -> storeType.equals(float.class) || storeType.equals(Float.class);
            case INT -> storeType.equals(int.class) || storeType.equals(Integer.class);
            case LONG -> storeType.equals(long.class) || storeType.equals(Long.class);
            // Enum values are read as strings
            case STRING, ENUM -> storeType.equals(String.class);
            // A record is judged by its first field's schema alone. An empty record makes getFirst
            // throw NoSuchElementException.
            case RECORD -> areCompatible(
                AvroSchemaConverter.getNonNull(parquetFieldSchema.getFields().getFirst().schema()), storeType);
            // Any other parquet type, such as MAP, is rejected.
            default -> false;
          };
    }
    return compatible;
  }

  /**
   * This set is consulted only by the ARRAY case. It includes boolean[], for which no default
   * array parser is registered.
   */
  private static final Set<Class<?>> SUPPORTED_ARRAY_CLASSES =
      Set.of(
          double[].class,
          float[].class,
          long[].class,
          int[].class,
          boolean[].class,
          String[].class);
}
