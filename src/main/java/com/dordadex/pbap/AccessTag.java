package com.dordadex.pbap;

// marker argument of the package-private ContactFields constructor
class AccessTag {
}
