// Stand-in for a recording library's listener (not served under this name).
package events

interface EncoderListener
