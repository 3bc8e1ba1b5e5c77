package contract

/**
 * Defines how an input of type I is turned into an Intent and how the result Intent is parsed
 * into an output of type O: the library's contract, which registerForActivityResult takes, under
 * the name the app's contracts use.
 */
typealias ActivityResultContract<I, O> = androidx.activity.result.contract.ActivityResultContract<I, O>
