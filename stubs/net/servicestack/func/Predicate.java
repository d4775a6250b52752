// Stand-in for ServiceStack's net.servicestack.func.Predicate, which Maven Central does not serve:
// only the member that FuncEx calls.
package net.servicestack.func;

public interface Predicate<T> {
	boolean apply(T t);
}
