int ivy_stub_unused;
