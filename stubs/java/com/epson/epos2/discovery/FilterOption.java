// Stand-in for the Epson ePOS2 SDK class com.epson.epos2.discovery.FilterOption (no public Maven
// artifact): the search filter, used with its defaults only.
package com.epson.epos2.discovery;

public class FilterOption {
}
