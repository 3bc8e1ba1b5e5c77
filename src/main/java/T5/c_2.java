package T5;

public @interface c_2 {
    String value();
}
