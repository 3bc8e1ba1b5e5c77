/* Stand-in (feature delivery, not served here): hears the state updates of split installs. */
package n5;

public interface f_2 {
    void a(e_2 state);
}
