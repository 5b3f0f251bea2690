// Stand-in for a renamed list-view type (not served under this name); the caller hands it in.
package recycler

interface RecyclerState {
    fun getItemCount(): Int
}
