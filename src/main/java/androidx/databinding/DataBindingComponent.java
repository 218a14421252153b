package androidx.databinding;

/** Normally generated into every app that uses data binding; lists instance binding adapters (none here). */
public interface DataBindingComponent {
}
