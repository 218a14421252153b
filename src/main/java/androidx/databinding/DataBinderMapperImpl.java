package androidx.databinding;

/** Normally generated into every app that uses data binding; DataBindingUtil instantiates it. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.galrelia.smarthome.DataBinderMapperImpl());
  }
}
