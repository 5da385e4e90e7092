package unnamed;

public final class AppForm extends FormBase {
}
