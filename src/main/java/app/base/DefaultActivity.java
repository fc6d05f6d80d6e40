/*
 * A final subclass of BaseActivity that adds nothing and keeps all its inherited behaviour.
 */
package app.base;

public final class DefaultActivity extends BaseActivity {
}
