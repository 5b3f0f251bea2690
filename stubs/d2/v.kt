// Stand-in for a renamed library class (not served under this name): discovered services.
package d2

class v(val services: List<String>)
